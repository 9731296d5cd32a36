/*
 * One language entry of SettingsFetchResult, filled by Gson. Missing keys leave both names empty
 * and showInPlayer true.
 */
package synotor.config

import com.google.gson.annotations.SerializedName

class Language {
    @SerializedName("shortName") val shortName: String = ""
    @SerializedName("displayName") val displayName: String = ""
    @SerializedName("showInPlayer") val showInPlayer: Boolean = true
    /**
     * isoCode is private, so it is visible only through equals, hashCode and toString, yet two
     * languages with the same names still differ if their codes differ.
     */
    @SerializedName("isoCode") private val isoCode: String? = null
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Language) return false
        if (shortName != other.shortName) return false
        if (displayName != other.displayName) return false
        if (showInPlayer != other.showInPlayer) return false
        if (isoCode != other.isoCode) return false
        return true
    }

    override fun hashCode(): Int {
        var result = shortName.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + showInPlayer.hashCode()
        // A null isoCode adds 0, after the three other fields have been folded in with the factor
        // 31.
        result = 31 * result + (isoCode?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "WMLanguage(shortName=$shortName, displayName=$displayName, showInPlayer=$showInPlayer, isoCode=$isoCode)"
    }
}
