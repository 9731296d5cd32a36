/*
 * Gson wrapper whose one nullable field, read from the "Quill" key, holds translatable Quill text.
 */
package app.answers.list

import com.google.gson.annotations.SerializedName

data class WMQuillTranslatableFields(

    @SerializedName("Quill")
    val quill: WMQuillTranslatableQuill? = null
)
