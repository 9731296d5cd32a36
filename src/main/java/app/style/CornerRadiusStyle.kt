package app.style

import app.util2.DimensionUtils
import com.google.gson.annotations.SerializedName

/**
 * Corner radii in dp.
 */
class CornerRadiusStyle(
    @SerializedName("tl")
    val topLeft: Int,
    @SerializedName("tr")
    val topRight: Int,
    @SerializedName("bl")
    val bottomLeft: Int,
    @SerializedName("br")
    val bottomRight: Int
) {

    /**
     * All corners zero.
     */
    constructor() : this(0, 0, 0, 0)

    /**
     * Converts corner radius values from dp to pixels and returns them as a float array
     * in the order expected by GradientDrawable: [tl, tr, br, bl]
     */
    fun toPixelArray(): FloatArray {
        // Eight entries, an x and y radius per corner, both set to the same value so each corner
        // is circular.
        val result = FloatArray(8)

        // Top-left corner (positions 0-1)
        result[0] = DimensionUtils.dpToPx(topLeft)
        result[1] = DimensionUtils.dpToPx(topLeft)

        // Top-right corner (positions 2-3)
        result[2] = DimensionUtils.dpToPx(topRight)
        result[3] = DimensionUtils.dpToPx(topRight)

        // Bottom-right corner (positions 4-5)
        result[4] = DimensionUtils.dpToPx(bottomRight)
        result[5] = DimensionUtils.dpToPx(bottomRight)

        // Bottom-left corner (positions 6-7)
        result[6] = DimensionUtils.dpToPx(bottomLeft)
        result[7] = DimensionUtils.dpToPx(bottomLeft)

        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CornerRadiusStyle) return false

        return topLeft == other.topLeft &&
                topRight == other.topRight &&
                bottomLeft == other.bottomLeft &&
                bottomRight == other.bottomRight
    }

    override fun hashCode(): Int {
        var result = topLeft.hashCode()
        result = 31 * result + topRight.hashCode()
        result = 31 * result + bottomLeft.hashCode()
        result = 31 * result + bottomRight.hashCode()
        return result
    }

    override fun toString(): String {
        return "WMCornerRadiusStyleObject(tl=$topLeft, tr=$topRight, bl=$bottomLeft, br=$bottomRight)"
    }
}
