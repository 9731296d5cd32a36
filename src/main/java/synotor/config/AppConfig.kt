/*
 * Holds the "appConfig" section of SettingsConfig as Gson reads it. Only deserialization sets
 * capping, and appType is private, so outside code sees appType only through equals, hashCode and
 * toString.
 */
package synotor.config

import com.google.gson.annotations.SerializedName

class AppConfig {
    @SerializedName("capping")
    var capping: Int = 0
        private set

    @SerializedName("appType")
    private val appType: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppConfig) return false
        if (capping != other.capping) return false
        if (appType != other.appType) return false
        return true
    }

    override fun hashCode(): Int {
        // Example: capping 5 with a null appType hashes to 31 * 5 + 0 = 155.
        var result = capping
        result = 31 * result + (appType?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "WMAppConfig(capping=$capping, appType=$appType)"
    }
}
