package app.style

import app.util2.DisplayUtils
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

/**
 * Drop shadow settings read from one of two JSON key formats.
 */
class ShadowStyle
/**
 * Constructor for ShadowStyle
 *
 * @param offsetX The x offset of the shadow
 * @param offsetY The y offset of the shadow
 * @param blurRadius The blur radius of the shadow
 * @param spread The spread radius of the shadow
 * @param opacity The opacity of the shadow (0-1)
 * @param label The label of the shadow
 * @param color The color of the shadow (hex format)
 */(
    @SerializedName("offsetX")
    val offsetX: Float,
    @SerializedName("offsetY")
    val offsetY: Float,
    @SerializedName("blurRadius")
    val blurRadius: Float,
    @SerializedName("spread")
    val spread: Float,
    @SerializedName("opacity")
    val opacity: Float,
    @SerializedName("label")
    val label: String?,
    @SerializedName("color")
    val color: String
) {
    // No offset, blur 1, no spread, 0.2 opacity, black.
    constructor() : this(0f, 0f, 1f, 0f, 0.2f, null, "#000000")

    /**
     * Returns the shadow color with opacity applied
     */
    fun getColorWithOpacity(): Int? {
        return DisplayUtils.parseColorWithAlpha(color, opacity)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ShadowStyle) return false

        // Float compareTo keeps equals consistent with hashCode for NaN and -0.0.
        return offsetX.compareTo(other.offsetX) == 0 &&
                offsetY.compareTo(other.offsetY) == 0 &&
                blurRadius.compareTo(other.blurRadius) == 0 &&
                spread.compareTo(other.spread) == 0 &&
                opacity.compareTo(other.opacity) == 0 &&
                label == other.label &&
                color == other.color
    }

    override fun hashCode(): Int {
        var result = offsetX.hashCode()
        result = 31 * result + offsetY.hashCode()
        result = 31 * result + blurRadius.hashCode()
        result = 31 * result + spread.hashCode()
        result = 31 * result + opacity.hashCode()
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + color.hashCode()
        return result
    }

    override fun toString(): String {
        return "WMShadowStyleObject(" +
                "offsetX=$offsetX, " +
                "offsetY=$offsetY, " +
                "blurRadius=$blurRadius, " +
                "spread=$spread, " +
                "opacity=$opacity, " +
                "label=$label, " +
                "color=$color" +
                ")"
    }

    class ShadowStyleDeserializer : JsonDeserializer<Any> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ShadowStyle {
            // A non-object element throws IllegalStateException.
            val jo = json.asJsonObject
            // The x or radius keys mark the alternate format, whose default opacity is 1 instead
            // of 0.2.
            val bubblePosition = jo.has("x") || jo.has("radius")

            // Accepts both the x/y/radius keys and the offsetX/offsetY/blurRadius keys
            val offsetX =
                if (jo.has("x")) jo.get("x").asFloat else if (jo.has("offsetX")) jo.get("offsetX").asFloat else 0f
            val offsetY =
                if (jo.has("y")) jo.get("y").asFloat else if (jo.has("offsetY")) jo.get("offsetY").asFloat else 0f
            val blurRadius =
                if (jo.has("radius")) jo.get("radius").asFloat else if (jo.has("blurRadius")) jo.get("blurRadius")
                    .asFloat else 1f
            val spread = if (jo.has("spread")) jo.get("spread").asFloat else 0f
            val opacity =
                if (jo.has("opacity")) jo.get("opacity")
                    .asFloat else (if (bubblePosition) 1f else 0.2f) /* default opacity */
            val label = if (jo.has("label")) jo.get("label").asString else null
            val color = if (jo.has("color")) jo.get("color").asString else "#000000" /* default color */

            return ShadowStyle(offsetX, offsetY, blurRadius, spread, opacity, label, color)
        }
    }
}
