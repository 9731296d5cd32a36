/*
 * Holds a border's color, per-side weight, type and opacity, mapped from JSON fields by Gson.
 */
package app.adapter

import com.google.gson.annotations.SerializedName

data class BorderData(
    @SerializedName("color") var color: String? = null,
    @SerializedName("weight") var weight: WeightData = WeightData(),
    @SerializedName("type") val type: String? = null,
    @SerializedName("opacity") var opacity: Float = 100f
)
