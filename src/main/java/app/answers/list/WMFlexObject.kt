/*
 * Carries flex-layout settings read from JSON: direction, justification, alignment, growth, basis,
 * gaps, spacing, aspect ratio and a few plain strings. equals, hashCode and toString cover all
 * fourteen fields in declaration order. Adding a field means adding it to all three, so that equal
 * objects keep hashing alike. isStretched and stretch are separate Boolean? fields and are
 * compared independently.
 */
package app.answers.list

import com.google.gson.annotations.SerializedName

/**
 * spacing, isStretched, alignSelf and aspectRatio are private var. Because hashCode reads them,
 * reassigning one after the object is used as a HashSet element or HashMap key would leave it
 * filed under its old hash.
 */
class WMFlexObject(
  @SerializedName(value = "spacing")
  private var spacing: SpacingObject? = null,
  @SerializedName(value = "direction")
  val direction: FlexDirection? = null,
  @SerializedName(value = "justifyContent")
  val justifyContent: JustifyContent? = null,
  @SerializedName(value = "isStretched")
  private var isStretched: Boolean? = null,
  @SerializedName(value = "alignItems")
  val alignItems: AlignItems? = null,
  @SerializedName(value = "alignSelf")
  private var alignSelf: AlignItems? = null,
  @SerializedName(value = "aspectRatio")
  private var aspectRatio: Double? = null,
  @SerializedName(value = "position")
  private val position: String? = null,
  @SerializedName(value = "overflow")
  private val overflow: String? = null,
  @SerializedName(value = "flexGrow")
  val flexGrow: String? = null,
  @SerializedName(value = "flexBasis")
  val flexBasis: String? = null,
  @SerializedName(value = "stretch")
  val stretch: Boolean? = null,
  @SerializedName(value = "rowGap")
  val rowGap: String? = null,
  @SerializedName(value = "columnGap")
  private val columnGap: String? = null,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is WMFlexObject) return false

    if (this.spacing != other.spacing) return false
    if (this.direction != other.direction) return false
    if (this.justifyContent != other.justifyContent) return false
    if (this.isStretched != other.isStretched) return false
    if (this.alignItems != other.alignItems) return false
    if (this.alignSelf != other.alignSelf) return false
    // The Any? casts make this a boxed Double.equals check. NaN then matches NaN and 0.0 differs
    // from -0.0, consistent with Double.hashCode below.
    if (this.aspectRatio as Any? != other.aspectRatio as Any?) return false
    if (this.position != other.position) return false
    if (this.overflow != other.overflow) return false
    if (this.flexGrow != other.flexGrow) return false
    if (this.flexBasis != other.flexBasis) return false
    if (this.stretch != other.stretch) return false
    if (this.rowGap != other.rowGap) return false
    if (this.columnGap != other.columnGap) return false

    return true
  }

  /**
   * Starts from spacing's hash and folds each later field as 31*h plus that field's hash, with
   * null as 0. With every field null the result is 0; with only columnGap set it is
   * columnGap.hashCode().
   */
  override fun hashCode(): Int {
    var hashCode: Int = (spacing?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (direction?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (justifyContent?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (isStretched?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (alignItems?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (alignSelf?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (aspectRatio?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (position?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (overflow?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (flexGrow?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (flexBasis?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (stretch?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (rowGap?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (columnGap?.hashCode() ?: 0)

    return hashCode
  }

  /**
   * Private fields are printed too. Nulls appear as the text null, and spacing uses its own
   * toString.
   */
  override fun toString(): String = buildString {
    append("WMFlexObject").append('(')
    append("spacing=").append(spacing).append(", ")
    append("direction=").append(direction).append(", ")
    append("justifyContent=").append(justifyContent).append(", ")
    append("isStretched=").append(isStretched).append(", ")
    append("alignItems=").append(alignItems).append(", ")
    append("alignSelf=").append(alignSelf).append(", ")
    append("aspectRatio=").append(aspectRatio).append(", ")
    append("position=").append(position).append(", ")
    append("overflow=").append(overflow).append(", ")
    append("flexGrow=").append(flexGrow).append(", ")
    append("flexBasis=").append(flexBasis).append(", ")
    append("stretch=").append(stretch).append(", ")
    append("rowGap=").append(rowGap).append(", ")
    append("columnGap=").append(columnGap)
    append(')')
  }
}
