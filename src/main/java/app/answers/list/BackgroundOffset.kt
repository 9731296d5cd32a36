/*
 * Pairs a unit string with a Float amount and compares them by value.
 */
package app.answers.list

import com.google.gson.annotations.SerializedName

class BackgroundOffset(
  @SerializedName(value = "unit")
  private val unit: String? = null,
  @SerializedName(value = "value")
  private val value: Float? = null,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is BackgroundOffset) return false

    if (this.unit != other.unit) return false
    // Casting to Any? makes != call Float.equals instead of an IEEE comparison. As a result, NaN
    // equals NaN and 0.0f differs from -0.0f, which matches hashCode.
    if (this.value as Any? != other.value as Any?) return false

    return true
  }

  override fun hashCode(): Int {
    var hashCode: Int = (unit?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (value?.hashCode() ?: 0)

    return hashCode
  }

  override fun toString(): String = buildString {
    append("BackgroundOffset").append('(')
    append("unit=").append(unit).append(", ")
    append("value=").append(value)
    append(')')
  }
}
