/*
 * Optional extra attributes for a log entry, all nullable; Gson serializes duration under the JSON
 * key "time.seconds" instead of its property name.
 */
package app.logging2

import com.google.gson.annotations.SerializedName

data class ExtraData(
    val isMainFrame: Boolean? = null,
    val url: String? = null,
    val packages: Double? = null,
    val globalWebRules: String? = null,
    val accountWebRules: String? = null,
    val snippets: Double? = null,
    val snippet: Double? = null,
    val flow: Double? = null,
    val language: String? = null,
    @SerializedName("time.seconds")
    val duration: Double? = null,
    val environment: String? = null,
    val isAuthorized: Boolean? = null
)
