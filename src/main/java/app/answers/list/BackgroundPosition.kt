/*
 * Describes where a background sits: an automatic flag, horizontal and vertical reference strings,
 * and two BackgroundOffset values. Equality and hashing delegate to BackgroundOffset for the two
 * offsets. A position therefore equals another only when both offsets agree by unit and value.
 * toString likewise embeds the offsets' own text.
 */
package app.answers.list

import com.google.gson.annotations.SerializedName

class BackgroundPosition(
  @SerializedName(value = "automatic")
  private val automatic: Boolean? = null,
  @SerializedName(value = "hReference")
  private val hReference: String? = null,
  @SerializedName(value = "vReference")
  private val vReference: String? = null,
  @SerializedName(value = "horizontal")
  private val horizontal: BackgroundOffset? = null,
  @SerializedName(value = "vertical")
  private val vertical: BackgroundOffset? = null,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is BackgroundPosition) return false

    if (this.automatic != other.automatic) return false
    if (this.hReference != other.hReference) return false
    if (this.vReference != other.vReference) return false
    if (this.horizontal != other.horizontal) return false
    if (this.vertical != other.vertical) return false

    return true
  }

  /**
   * Uses the same 31-based fold with null as 0. A Boolean contributes 1231 for true and 1237 for
   * false, so automatic=true with everything else null yields 1231 * 31^4.
   */
  override fun hashCode(): Int {
    var hashCode: Int = (automatic?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (hReference?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (vReference?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (horizontal?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (vertical?.hashCode() ?: 0)

    return hashCode
  }

  override fun toString(): String = buildString {
    append("BackgroundPosition").append('(')
    append("automatic=").append(automatic).append(", ")
    append("hReference=").append(hReference).append(", ")
    append("vReference=").append(vReference).append(", ")
    append("horizontal=").append(horizontal).append(", ")
    append("vertical=").append(vertical)
    append(')')
  }
}
