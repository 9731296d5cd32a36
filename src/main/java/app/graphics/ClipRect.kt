/*
 * Holds the four edge lengths of a clip rectangle as an immutable value with field-by-field
 * equality, hashing and text form.
 */
package app.graphics

class ClipRect(
    @JvmField val top: Length,
    @JvmField val right: Length,
    @JvmField val bottom: Length,
    @JvmField val left: Length
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ClipRect) {
            return false
        }
        if (!(top == other.top)) {
            return false
        }
        if (!(right == other.right)) {
            return false
        }
        if (!(bottom == other.bottom)) {
            return false
        }
        if (!(left == other.left)) {
            return false
        }
        return true
    }

    /**
     * Folds the edges in top, right, bottom, left order with the factor 31, so two rects that are
     * equal under equals always hash the same.
     */
    override fun hashCode(): Int {
        var result = top.hashCode()
        result = 31 * result + right.hashCode()
        result = 31 * result + bottom.hashCode()
        result = 31 * result + left.hashCode()
        return result
    }

    override fun toString(): String {
        return "WMSvgCSSClipRect(top=$top, right=$right, bottom=$bottom, left=$left)"
    }

}
