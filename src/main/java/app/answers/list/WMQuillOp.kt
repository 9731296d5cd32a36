/*
 * Gson-mapped Quill delta operation: optional formatting attributes plus an insert payload of any
 * JSON type.
 */
package app.answers.list

import com.google.gson.annotations.SerializedName

data class WMQuillOp(
    @SerializedName("attributes")
    val attributes: WMQuillAttributes? = null,

    @SerializedName("insert")
    val insert: Any? = null
)
