/*
 * Groups an optional weight, style and family list with a required font size.
 */
package app.parse

import app.graphics.FontStyle
import app.graphics.Length

data class FontShorthand(
    val fontWeight: Int?,
    val fontStyle: FontStyle?,
    val fontSize: Length,
    val fontFamily: List<String>?
)
