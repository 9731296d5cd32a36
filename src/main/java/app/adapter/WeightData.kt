/*
 * Holds per-side border widths as numbers or "px" strings; value averages them with integer
 * division, e.g. 1,2,3,4 → 2.
 */
package app.adapter

data class WeightData(
    val top: Any = 0,
    val left: Any = 0,
    val right: Any = 0,
    val bottom: Any = 0
) {
    val value: Int
        get() = average()

    fun average() = (
            PixelParser.parsePixels(top) +
                    PixelParser.parsePixels(left) +
                    PixelParser.parsePixels(right) +
                    PixelParser.parsePixels(bottom)
            ) / 4
}
