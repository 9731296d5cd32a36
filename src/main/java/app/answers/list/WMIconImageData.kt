/*
 * Describes an icon image with non-null defaults: shown, size 16, gap 0 and position before. These
 * defaults apply whenever the constructor gets no argument for them.
 */
package app.answers.list

import com.google.gson.annotations.SerializedName

class WMIconImageData(
  @SerializedName(value = "url")
  val url: String? = null,
  @SerializedName(value = "show")
  val show: Boolean = true,
  @SerializedName(value = "size")
  val size: Int = 16,
  @SerializedName(value = "gap")
  val gap: Int = 0,
  @SerializedName(value = "position")
  val position: String? = "before",
  @SerializedName(value = "border")
  private val border: Any? = null,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is WMIconImageData) return false

    if (this.url != other.url) return false
    if (this.show != other.show) return false
    if (this.size != other.size) return false
    if (this.gap != other.gap) return false
    if (this.position != other.position) return false
    // border is Any?, so this comparison uses whatever equals the runtime value provides.
    if (this.border != other.border) return false

    return true
  }

  /**
   * size and gap are added directly, since an Int is its own hash, and show adds 1231 or 1237.
   * With url null and the defaults, the first steps give 1231, then 31*1231+16 = 38177, then
   * 31*38177+0 = 1183487.
   */
  override fun hashCode(): Int {
    var hashCode: Int = (url?.hashCode() ?: 0)
    hashCode = 31 * hashCode + show.hashCode()
    hashCode = 31 * hashCode + size
    hashCode = 31 * hashCode + gap
    hashCode = 31 * hashCode + (position?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (border?.hashCode() ?: 0)

    return hashCode
  }

  override fun toString(): String = buildString {
    append("WMIconImageData").append('(')
    append("url=").append(url).append(", ")
    append("show=").append(show).append(", ")
    append("size=").append(size).append(", ")
    append("gap=").append(gap).append(", ")
    append("position=").append(position).append(", ")
    append("border=").append(border)
    append(')')
  }
}
