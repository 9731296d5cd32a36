package app.data

import com.google.gson.annotations.SerializedName

/**
 * A missing aspectRatio reads as 1.0 (square), while a missing aspectRatioLock stays null.
 */
data class WMViewStyleSize(
    @SerializedName("aspectRatio") val aspectRatio: Double = 1.0,
    @SerializedName("aspectRatioLock") val aspectRatioLock: Boolean? = null,
    @SerializedName("width") val width: WMSizeData? = null,
    @SerializedName("height") val height: WMSizeData? = null,
    @SerializedName("maxWidth") val maxWidth: WMSizeData? = null,
    @SerializedName("minWidth") val minWidth: WMSizeData? = null,
    @SerializedName("maxHeight") val maxHeight: WMSizeData? = null,
    @SerializedName("minHeight") val minHeight: WMSizeData? = null
)
