/*
 * Holds the "session" section of SettingsConfig: a timeout that only Gson sets and that stays 0
 * when absent.
 */
package synotor.config

import com.google.gson.annotations.SerializedName

class SessionConfig {
    @SerializedName("timeout")
    var timeout: Int = 0
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionConfig) return false
        return timeout == other.timeout
    }

    override fun hashCode(): Int {
        // The hash is the timeout itself, which keeps it consistent with equals on that one field.
        return timeout
    }

    override fun toString(): String {
        return "WMSessionConfig(timeout=$timeout)"
    }
}
