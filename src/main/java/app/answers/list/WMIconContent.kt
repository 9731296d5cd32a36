/*
 * Groups an icon's attributes, symbol string and image data, read from capitalized JSON keys.
 * equals and hashCode compare WMIconAttributes and WMIconImageData through their own methods. Two
 * contents therefore match only when those nested values match field by field.
 */
package app.answers.list

import com.google.gson.annotations.SerializedName

class WMIconContent(
  @SerializedName(value = "Attributes")
  private val attributes: WMIconAttributes? = null,
  @SerializedName(value = "IconSymbol")
  private val iconSymbol: String? = null,
  @SerializedName(value = "IconImage")
  val iconImage: WMIconImageData? = null,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is WMIconContent) return false

    if (this.attributes != other.attributes) return false
    if (this.iconSymbol != other.iconSymbol) return false
    if (this.iconImage != other.iconImage) return false

    return true
  }

  /**
   * The fold order is attributes, iconSymbol, iconImage; an all-null content hashes to 0.
   */
  override fun hashCode(): Int {
    var hashCode: Int = (attributes?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (iconSymbol?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (iconImage?.hashCode() ?: 0)

    return hashCode
  }

  override fun toString(): String = buildString {
    append("WMIconContent").append('(')
    append("attributes=").append(attributes).append(", ")
    append("iconSymbol=").append(iconSymbol).append(", ")
    append("iconImage=").append(iconImage)
    append(')')
  }
}
