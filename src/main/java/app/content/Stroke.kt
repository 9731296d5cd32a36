/*
 * Groups a stroke's pixel width, packed color, optional type and opacity.
 */
package app.content

data class Stroke(
    val widthPx: Int,
    val colorInt: Int,
    val type: String?,
    val opacity: Float
)
