/*
 * Bundles a rich-text block: the parsed WMQuillDocument, a plain text string, its translatable
 * fields and two identifier strings, read from JSON keys that mix capitalized and camel-case
 * names. Only quill is public; the rest are private but still drive equals, hashCode and toString.
 * Equality descends into WMQuillDocument, and through it into each QuillOp, and into
 * TranslatableFields through its own equals.
 */
package app.answers.list

import com.google.gson.annotations.SerializedName

class WMQuillContent(
  @SerializedName(value = "Quill")
  val quill: WMQuillDocument? = null,
  @SerializedName(value = "Text")
  private val text: String? = null,
  @SerializedName(value = "TranslatableFields")
  private val translatableFields: TranslatableFields? = null,
  @SerializedName(value = "resourceId")
  private val resourceId: String? = null,
  @SerializedName(value = "visualDesignId")
  private val visualDesignId: String? = null,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is WMQuillContent) return false

    if (this.quill != other.quill) return false
    if (this.text != other.text) return false
    if (this.translatableFields != other.translatableFields) return false
    if (this.resourceId != other.resourceId) return false
    if (this.visualDesignId != other.visualDesignId) return false

    return true
  }

  /**
   * A content with only quill set hashes to quill.hashCode() times 31^4, since each of the four
   * later null fields adds 0.
   */
  override fun hashCode(): Int {
    var hashCode: Int = (quill?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (text?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (translatableFields?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (resourceId?.hashCode() ?: 0)
    hashCode = 31 * hashCode + (visualDesignId?.hashCode() ?: 0)

    return hashCode
  }

  override fun toString(): String = buildString {
    append("WMQuillContent").append('(')
    append("quill=").append(quill).append(", ")
    append("text=").append(text).append(", ")
    append("translatableFields=").append(translatableFields).append(", ")
    append("resourceId=").append(resourceId).append(", ")
    append("visualDesignId=").append(visualDesignId)
    append(')')
  }
}
