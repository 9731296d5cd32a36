/*
 * Gson-mapped size whose toPixels turns the numeric string into pixels according to its unit; auto
 * and customValue are carried but not read here.
 */
package app.data

import android.content.res.Resources
import com.google.gson.annotations.SerializedName

data class SizeData(
    @SerializedName("unit") val unit: String? = null,
    @SerializedName("value") val sizeValue: String = "0",
    @SerializedName("auto") val auto: Boolean = false,
    @SerializedName("customValue") val customValue: String? = null
) {
    fun toPixels(parentSize: Int): Int {
        val numValue = sizeValue.toFloat()
        return when (unit) {
            "px" -> {
                val density = Resources.getSystem().displayMetrics.density
                (numValue * density).toInt()
            }
            "%" -> (numValue * parentSize / 100).toInt()
            else -> numValue.toInt()
        }
    }
}
