/*
 * Gson-mapped background string and opacity; opacity starts at 0.5 and keeps it when the JSON
 * omits it.
 */
package app.style

import com.google.gson.annotations.SerializedName

class BackgroundStyle {
    @SerializedName("background")
    var background: String? = null
        private set
    @SerializedName("opacity")
    var opacity = 0.5f
        private set
}
