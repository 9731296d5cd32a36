/*
 * Four padding sides, kept as the raw strings Gson reads. Each starts at "0" and keeps that value
 * when its key is absent, and the setters are private. Equality compares the strings exactly, so
 * "8" and "8px" count as different padding.
 */
package app.style

import com.google.gson.annotations.SerializedName

class PaddingStyle {
    @SerializedName("top")
    var top: String = "0"
        private set

    @SerializedName("left")
    var left: String = "0"
        private set

    @SerializedName("right")
    var right: String = "0"
        private set

    @SerializedName("bottom")
    var bottom: String = "0"
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaddingStyle) return false

        return top == other.top &&
                left == other.left &&
                right == other.right &&
                bottom == other.bottom
    }

    /**
     * Combines the same four fields as equals; a field added to one must be added to the other to
     * keep equal objects hashing alike.
     */
    override fun hashCode(): Int {
        var result = top.hashCode()
        result = 31 * result + left.hashCode()
        result = 31 * result + right.hashCode()
        result = 31 * result + bottom.hashCode()
        return result
    }

    override fun toString(): String {
        return "WMPaddingStyleObject(" +
                "top=$top, " +
                "left=$left, " +
                "right=$right, " +
                "bottom=$bottom" +
                ")"
    }
}
