/*
 * Wraps the single aria-label attribute of an icon. The hyphenated JSON key cannot be a Kotlin
 * name, so SerializedName maps it to ariaLabel.
 */
package app.answers.list

import com.google.gson.annotations.SerializedName

class WMIconAttributes(
  @SerializedName(value = "aria-label")
  private val ariaLabel: String? = null,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is WMIconAttributes) return false

    if (this.ariaLabel != other.ariaLabel) return false

    return true
  }

  /**
   * Equals the string's hash, or 0 when the string is null.
   */
  override fun hashCode(): Int {
    var hashCode: Int = (ariaLabel?.hashCode() ?: 0)
    return hashCode
  }

  override fun toString(): String = buildString {
    append("WMIconAttributes").append('(')
    append("ariaLabel=").append(ariaLabel)
    append(')')
  }
}
