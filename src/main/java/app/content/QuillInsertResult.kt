/*
 * Holds segment text, an optional URL and the close-after-tap flag.
 */
package app.content

data class QuillInsertResult(
    val text: String,
    val urlValue: String? = null,
    val closeAfterAction: Boolean = false
)
