/*
 * Models one background layer parsed from JSON, combining a background string, an opacity string,
 * a BackgroundFlex, a BackgroundPosition and a ViewStyleSize. Its equals, hashCode and toString
 * call the nested objects' own methods, so comparing two layers compares the whole nested tree.
 * BackgroundLayerListToken lets a JSON array of these be parsed as a typed list.
 */
package app.answers.list

import app.data.ViewStyleSize
import com.google.gson.annotations.SerializedName

class WMBackgroundLayer(
  @SerializedName(value = "background")
  val background: String? = null,
  @SerializedName(value = "flex")
  val flex: BackgroundFlex? = null,
  @SerializedName(value = "opacity")
  val opacity: String? = null,
  @SerializedName(value = "position")
  private val position: BackgroundPosition? = null,
  @SerializedName(value = "size")
  val size: ViewStyleSize? = null,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is WMBackgroundLayer) return false

    if (this.background != other.background) return false
    if (this.flex != other.flex) return false
    if (this.opacity != other.opacity) return false
    // position is private but still takes part in equality, so two layers that differ only in
    // placement are not equal.
    if (this.position != other.position) return false
    if (this.size != other.size) return false

    return true
  }

  override fun hashCode(): Int {
    var hashCode: Int = (background?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (flex?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (opacity?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (position?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (size?.hashCode() ?: 0)

    return hashCode
  }

  override fun toString(): String = buildString {
    append("WMBackgroundLayer").append('(')
    append("background=").append(background).append(", ")
    append("flex=").append(flex).append(", ")
    append("opacity=").append(opacity).append(", ")
    append("position=").append(position).append(", ")
    append("size=").append(size)
    append(')')
  }
}
