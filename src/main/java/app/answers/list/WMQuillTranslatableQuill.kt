/*
 * Gson model of translatable Quill text: context id and label, translation key and value, each
 * nullable and null when absent.
 */
package app.answers.list

import com.google.gson.annotations.SerializedName

data class WMQuillTranslatableQuill(
    @SerializedName("ContextId") val contextId: String? = null,
    @SerializedName("ContextLabel") val contextLabel: String? = null,
    @SerializedName("TranslationKey") val translationKey: String? = null,
    @SerializedName("Value") val value: String? = null
)
