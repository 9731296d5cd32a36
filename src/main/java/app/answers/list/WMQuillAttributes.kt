/*
 * Holds the formatting attributes attached to a run of rich text: colour, font, family, emphasis
 * flags, size, alignment, line height, list style and link, each optional. Apart from opacity,
 * which is an Int, every value is kept as the string found in the JSON. italic, bold and underline
 * are therefore compared as text, and no parsing into numbers or booleans happens here. equals,
 * hashCode and toString walk all twelve fields in the same order.
 */
package app.answers.list

import com.google.gson.annotations.SerializedName

/**
 * opacity is private, so outside code cannot read it, yet it still makes two otherwise identical
 * attribute sets unequal.
 */
class WMQuillAttributes(
  @SerializedName(value = "opacity")
  private val opacity: Int? = null,
  @SerializedName(value = "color")
  val color: String? = null,
  @SerializedName(value = "font")
  val font: String? = null,
  @SerializedName(value = "family")
  val family: String? = null,
  @SerializedName(value = "italic")
  val italic: String? = null,
  @SerializedName(value = "bold")
  val bold: String? = null,
  @SerializedName(value = "size")
  val size: String? = null,
  @SerializedName(value = "underline")
  val underline: String? = null,
  @SerializedName(value = "align")
  val align: String? = null,
  @SerializedName(value = "lineHeight")
  val lineHeight: String? = null,
  @SerializedName(value = "list")
  val list: String? = null,
  @SerializedName(value = "link")
  val link: String? = null,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is WMQuillAttributes) return false

    if (this.opacity != other.opacity) return false
    if (this.color != other.color) return false
    if (this.font != other.font) return false
    if (this.family != other.family) return false
    if (this.italic != other.italic) return false
    if (this.bold != other.bold) return false
    if (this.size != other.size) return false
    if (this.underline != other.underline) return false
    if (this.align != other.align) return false
    if (this.lineHeight != other.lineHeight) return false
    if (this.list != other.list) return false
    if (this.link != other.link) return false

    return true
  }

  /**
   * The fold starts from opacity's Int hash, which is the value itself. opacity=1 with everything
   * else null gives 31^11, reduced by Int wraparound. Any change to field order changes every
   * hash.
   */
  override fun hashCode(): Int {
    var hashCode: Int = (opacity?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (color?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (font?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (family?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (italic?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (bold?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (size?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (underline?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (align?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (lineHeight?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (list?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (link?.hashCode() ?: 0)

    return hashCode
  }

  /**
   * Prints each field as name=value in the same order as equals, with nulls shown as null.
   */
  override fun toString(): String = buildString {
    append("WMQuillAttributes").append('(')
    append("opacity=").append(opacity).append(", ")
    append("color=").append(color).append(", ")
    append("font=").append(font).append(", ")
    append("family=").append(family).append(", ")
    append("italic=").append(italic).append(", ")
    append("bold=").append(bold).append(", ")
    append("size=").append(size).append(", ")
    append("underline=").append(underline).append(", ")
    append("align=").append(align).append(", ")
    append("lineHeight=").append(lineHeight).append(", ")
    append("list=").append(list).append(", ")
    append("link=").append(link)
    append(')')
  }
}
