/*
 * Marks a start-to-end range with an optional link and an interactive flag.
 */
package app.content

data class StyledSegmentSpan(
    val start: Int,
    val end: Int,
    val linkAttr: String?,
    val isInteractive: Boolean
)
