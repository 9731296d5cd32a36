package app.adapter

import com.google.gson.annotations.SerializedName

/**
 * Missing JSON keys keep these defaults; opacity defaults to 100.
 */
internal data class WMBorderData(
    @SerializedName("color") var colorValue: String? = null,
    @SerializedName("weight") var weight: WMWeightData = WMWeightData(),
    @SerializedName("type") val type: String? = null,
    @SerializedName("opacity") var opacity: Float = 100f
)
