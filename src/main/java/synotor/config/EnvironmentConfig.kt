/*
 * One value of SettingsConfig's environments map, holding only the sdkEnabled flag, which Gson
 * sets and which stays false when the key is absent.
 */
package synotor.config

import com.google.gson.annotations.SerializedName

class EnvironmentConfig {
    @SerializedName("sdkEnabled")
    var sdkEnabled: Boolean = false
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EnvironmentConfig) return false
        // Two instances are equal exactly when their flags match.
        return sdkEnabled == other.sdkEnabled
    }

    override fun hashCode(): Int {
        return sdkEnabled.hashCode()
    }

    override fun toString(): String {
        return "WMEnvironmentConfig(sdkEnabled=$sdkEnabled)"
    }
}
