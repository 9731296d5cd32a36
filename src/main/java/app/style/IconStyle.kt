/*
 * Icon placement read by Gson: side, left and right margins, size and image URL. Setters are
 * private, so the values are assigned only during deserialization. Equality and hashing cover all
 * five fields.
 */
package app.style

import com.google.gson.annotations.SerializedName

class IconStyle {
    @SerializedName("direction")
    var direction: IconSide = IconSide.Left
        private set

    @SerializedName("leftMargin")
    var leftMargin: Double = 0.0
        private set

    @SerializedName("rightMargin")
    var rightMargin: Double = 0.0
        private set

    @SerializedName("size")
    var size: Double = 0.0
        private set

    @SerializedName("url")
    var url: String? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IconStyle) return false

        return direction == other.direction &&
                leftMargin.compareTo(other.leftMargin) == 0 &&
                rightMargin.compareTo(other.rightMargin) == 0 &&
                size.compareTo(other.size) == 0 &&
                url == other.url
    }

    override fun hashCode(): Int {
        var result = direction.hashCode()
        result = 31 * result + leftMargin.hashCode()
        result = 31 * result + rightMargin.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + (url?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Prints size and url under the names iconSize and iconUrl.
        return "WMIconStyleObject(" +
                "direction=$direction, " +
                "leftMargin=$leftMargin, " +
                "rightMargin=$rightMargin, " +
                "iconSize=$size, " +
                "iconUrl=$url" +
                ")"
    }
}
