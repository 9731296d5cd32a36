/*
 * Wraps the ordered list of QuillOp entries, defaulting to an empty list.
 */
package app.answers.list

import com.google.gson.annotations.SerializedName

class WMQuillDocument(
  @SerializedName(value = "ops")
  val ops: List<QuillOp> = emptyList(),
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is WMQuillDocument) return false

    if (this.ops != other.ops) return false

    return true
  }

  /**
   * Uses List.hashCode, which depends on element order; an empty ops list hashes to 1.
   */
  override fun hashCode(): Int {
    var hashCode: Int = ops.hashCode()
    return hashCode
  }

  override fun toString(): String = buildString {
    append("WMQuillDocument").append('(')
    append("ops=").append(ops)
    append(')')
  }
}
