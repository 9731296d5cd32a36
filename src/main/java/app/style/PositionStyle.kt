/*
 * Position data read by Gson: raw x and y coordinates and an automatic flag kept private, plus
 * read-only horizontal and vertical references and SizeData values. Within the class, the private
 * fields are read only by equals, hashCode and toString, so they affect equality and logging only.
 */
package app.style

import app.data.SizeData
import com.google.gson.annotations.SerializedName

class PositionStyle {
    @SerializedName("x")
    private var xPosition: Int = 0

    @SerializedName("y")
    private var yPosition: Int = 0

    /**
     * Boxed Boolean, so an absent key stays null rather than reading as false, and null, false and
     * true give three distinct states for equality.
     */
    @SerializedName("automatic")
    private var automatic: Boolean? = null

    @SerializedName("hReference")
    var horizontalReference: HorizontalAlign? = null
        private set

    @SerializedName("vReference")
    var verticalReference: VerticalAlign? = null
        private set

    @SerializedName("horizontal")
    var horizontal: SizeData? = null
        private set

    @SerializedName("vertical")
    var vertical: SizeData? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PositionStyle) return false

        // Includes the private fields, so two positions with the same references but different x
        // or y are unequal. The SizeData comparisons depend on SizeData's own equals.
        return xPosition == other.xPosition &&
                yPosition == other.yPosition &&
                automatic == other.automatic &&
                horizontalReference == other.horizontalReference &&
                verticalReference == other.verticalReference &&
                horizontal == other.horizontal &&
                vertical == other.vertical
    }

    override fun hashCode(): Int {
        // Mirrors equals field by field, with each null nullable hashing as 0.
        var result = xPosition.hashCode()
        result = 31 * result + yPosition.hashCode()
        result = 31 * result + (automatic?.hashCode() ?: 0)
        result = 31 * result + (horizontalReference?.hashCode() ?: 0)
        result = 31 * result + (verticalReference?.hashCode() ?: 0)
        result = 31 * result + (horizontal?.hashCode() ?: 0)
        result = 31 * result + (vertical?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "WMPositionStyleObject(" +
                "x=$xPosition, " +
                "y=$yPosition, " +
                "automatic=$automatic, " +
                "hReference=$horizontalReference, " +
                "vReference=$verticalReference, " +
                "horizontal=$horizontal, " +
                "vertical=$vertical" +
                ")"
    }
}
