/*
 * Gson-mapped size constraints for a view: an aspect ratio defaulting to 1.0, an optional lock
 * flag, and width, height and their min and max bounds, each an optional SizeData.
 */
package app.data

import com.google.gson.annotations.SerializedName

data class ViewStyleSize(
    @SerializedName("aspectRatio") val aspectRatio: Double = 1.0,
    @SerializedName("aspectRatioLock") val aspectRatioLock: Boolean? = null,
    @SerializedName("width") val width: SizeData? = null,
    @SerializedName("height") val height: SizeData? = null,
    @SerializedName("maxWidth") val maxWidth: SizeData? = null,
    @SerializedName("minWidth") val minWidth: SizeData? = null,
    @SerializedName("maxHeight") val maxHeight: SizeData? = null,
    @SerializedName("minHeight") val minHeight: SizeData? = null
)
