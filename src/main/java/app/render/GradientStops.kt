package app.render

import java.util.Arrays

/**
 * Parsed gradient stop data for Canvas gradients.
 */
class GradientStops(val colors: IntArray, val positions: FloatArray) {
    // Arrays are compared by content, which a data class would not do
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GradientStops) return false
        if (!colors.contentEquals(other.colors)) return false
        return positions.contentEquals(other.positions)
    }

    override fun hashCode(): Int {
        var result = colors.contentHashCode()
        result = 31 * result + positions.contentHashCode()
        return result
    }

    override fun toString(): String {
        // Arrays.toString prints the element values, such as positions=[0.0, 0.5, 1.0], rather
        // than array identities.
        return "GradientStopData(colors=" + Arrays.toString(colors) + ", positions=" + Arrays.toString(positions) + ")"
    }
}
