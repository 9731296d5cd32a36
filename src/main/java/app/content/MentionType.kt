/*
 * Pairs each mention kind with its JSON key; reordering the constants changes the ordinals that
 * are switched on.
 */
package app.content

/**
 * Kind of a rich-text mention (JSON "type"); RichTextBlock switches on the ordinal.
 */
enum class MentionType(val key: String) {
    ATTRIBUTE("attribute"),
    VARIABLE("variable"),
    TEXT("text"),
    DATE("date"),
    OTHER("other"),
}
