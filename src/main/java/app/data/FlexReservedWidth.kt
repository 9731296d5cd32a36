/*
 * Gson-mapped maximum width as SizeData, plus reserved and computed widths as plain doubles, each
 * optional.
 */
package app.data

import com.google.gson.annotations.SerializedName

data class FlexReservedWidth(
    @SerializedName("maxWidth") val maxWidth: SizeData? = null,
    @SerializedName("reservedWidth") val reservedWidth: Double? = null,
    @SerializedName("computedMaxWidth") val computedMaxWidth: Double? = null
)
