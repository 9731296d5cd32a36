/*
 * Carries an optional font weight and style, with the size token kept as text.
 */
package app.parse

import app.graphics.FontStyle

data class FontDescriptorParseResult(
    val fontWeight: Int?,
    val fontStyle: FontStyle?,
    val sizeToken: String
)
