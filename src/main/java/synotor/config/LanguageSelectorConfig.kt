/*
 * Value type for the language selector section, compared, hashed and printed by its two fields.
 */
package synotor.config

import com.google.gson.annotations.SerializedName
import sdk.config.SelectorMethod

/**
 * Read from "setSynoTorLanguage" in SettingsConfig. Both fields stay null unless Gson fills them
 * from "method" and "default".
 */
class LanguageSelectorConfig() {
    @SerializedName("method") var method: SelectorMethod? = null
        private set
    @SerializedName("default") var defaultLanguage: String? = null
        private set
    /**
     * Two configs whose fields are both null are equal, which matches their shared hash of 0.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LanguageSelectorConfig) return false
        if (method != other.method) return false
        if (defaultLanguage != other.defaultLanguage) return false
        return true
    }

    override fun hashCode(): Int {
        var result = method?.hashCode() ?: 0
        result = 31 * result + (defaultLanguage?.hashCode() ?: 0)
        return result
    }

    /**
     * The printed label "default" follows the JSON key rather than the property name
     * defaultLanguage.
     */
    override fun toString(): String {
        return "WMLanguageSelectorConfig(method=$method, default=$defaultLanguage)"
    }
}
