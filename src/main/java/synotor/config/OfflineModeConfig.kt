/*
 * Holds the "offlineMode" section of SettingsConfig. Both fields are private and default to off
 * and zero days, so outside code can only compare, hash and print the type.
 */
package synotor.config

import com.google.gson.annotations.SerializedName

class OfflineModeConfig {
    @SerializedName("enabled")
    private val enabled: Boolean = false

    @SerializedName("numberOfDays")
    private val numberOfDays: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OfflineModeConfig) return false
        if (enabled != other.enabled) return false
        if (numberOfDays != other.numberOfDays) return false
        return true
    }

    override fun hashCode(): Int {
        var result = enabled.hashCode()
        // Example: enabled true hashes as 1231, so with 7 days the result is 31 * 1231 + 7 =
        // 38168.
        result = 31 * result + numberOfDays
        return result
    }

    override fun toString(): String = "WMOfflineModeConfig(enabled=$enabled, numberOfDays=$numberOfDays)"
}
