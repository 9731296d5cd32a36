/*
 * Holds one background layer's CSS-like placement values as nullable strings, read from JSON keys
 * of the same names, and gives the class value semantics. equals, hashCode and toString all walk
 * the same seven fields in the same order. Two instances are therefore equal only when every field
 * matches, with null matching only null.
 */
package app.answers.list

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a missing JSON key or an omitted constructor argument leaves it
 * null. position is private but is still compared, hashed and printed below.
 */
class BackgroundFlex(
  @SerializedName(value = "position")
  private val position: String? = null,
  @SerializedName(value = "backgroundPositionX")
  val backgroundPositionX: String? = null,
  @SerializedName(value = "backgroundPositionY")
  val backgroundPositionY: String? = null,
  @SerializedName(value = "backgroundRepeat")
  val backgroundRepeat: String? = null,
  @SerializedName(value = "backgroundSize")
  val backgroundSize: String? = null,
  @SerializedName(value = "backgroundImage")
  val backgroundImage: String? = null,
  @SerializedName(value = "transform")
  val transform: String? = null,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is BackgroundFlex) return false

    if (this.position != other.position) return false
    if (this.backgroundPositionX != other.backgroundPositionX) return false
    if (this.backgroundPositionY != other.backgroundPositionY) return false
    if (this.backgroundRepeat != other.backgroundRepeat) return false
    if (this.backgroundSize != other.backgroundSize) return false
    if (this.backgroundImage != other.backgroundImage) return false
    if (this.transform != other.transform) return false

    return true
  }

  /**
   * Folds the fields with multiplier 31, counting a null as 0. For example, an instance with only
   * transform set hashes to transform.hashCode(), because every earlier step is 31*0+0. Overflow
   * wraps silently in Int arithmetic.
   */
  override fun hashCode(): Int {
    var hashCode: Int = (position?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (backgroundPositionX?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (backgroundPositionY?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (backgroundRepeat?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (backgroundSize?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (backgroundImage?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (transform?.hashCode() ?: 0)

    return hashCode
  }

  override fun toString(): String = buildString {
    append("BackgroundFlex").append('(')
    append("position=").append(position).append(", ")
    append("backgroundPositionX=").append(backgroundPositionX).append(", ")
    append("backgroundPositionY=").append(backgroundPositionY).append(", ")
    append("backgroundRepeat=").append(backgroundRepeat).append(", ")
    append("backgroundSize=").append(backgroundSize).append(", ")
    append("backgroundImage=").append(backgroundImage).append(", ")
    append("transform=").append(transform)
    append(')')
  }
}
