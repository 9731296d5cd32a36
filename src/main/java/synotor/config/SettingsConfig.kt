/*
 * Top-level settings parsed by Gson from keys such as "environments", "powerMode" and "session";
 * every section except environments is nullable. getPowerModeJson and toJson turn this Gson-side
 * data into org.json objects by writing each part as a string and parsing it again. toJson places
 * the environments next to the named sections and wraps everything under "JSONSettings".
 */
package synotor.config

import app.serialization.GsonProvider
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class SettingsConfig(
    @SerializedName("environments") val environments: Map<String, EnvironmentConfig>,
    @SerializedName("powerMode") private val powerMode: JsonObject?,
    @SerializedName("appConfig") val appConfig: AppConfig?,
    @SerializedName("offlineMode") private val offlineMode: OfflineModeConfig?,
    @SerializedName("setSynoTorLanguage") val languageSelector: LanguageSelectorConfig?,
    @SerializedName("session") val session: SessionConfig?
) {

    /**
     * A null powerMode yields an empty JSONObject rather than null, so callers always get an
     * object to read from.
     */
    fun getPowerModeJson(): JSONObject {
        val powerModeJson = powerMode ?: JsonObject()
        return JSONObject(powerModeJson.toString())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SettingsConfig) return false
        if (environments != other.environments) return false
        // powerMode is a Gson tree, so it is compared by its content rather than by identity.
        if (powerMode != other.powerMode) return false
        if (appConfig != other.appConfig) return false
        if (offlineMode != other.offlineMode) return false
        if (languageSelector != other.languageSelector) return false
        if (session != other.session) return false
        return true
    }

    override fun hashCode(): Int {
        var result = environments.hashCode()
        result = 31 * result + (powerMode?.hashCode() ?: 0)
        result = 31 * result + (appConfig?.hashCode() ?: 0)
        result = 31 * result + (offlineMode?.hashCode() ?: 0)
        result = 31 * result + (languageSelector?.hashCode() ?: 0)
        result = 31 * result + (session?.hashCode() ?: 0)
        return result
    }

    fun toJson(): JSONObject {
        val gson = GsonProvider.gson.value
        val json = JSONObject()
        // Environments go in first, at the top level under their own keys; a section put later
        // under the same key replaces that entry.
        environments.forEach { (key, value) ->
            json.put(key, JSONObject(gson.toJson(value)))
        }
        // powerMode is already a Gson tree, so its string form is parsed directly instead of going
        // through gson.toJson.
        powerMode?.let {
            json.put("powerMode", JSONObject(it.toString()))
        }
        appConfig?.let {
            json.put("appConfig", JSONObject(gson.toJson(it)))
        }
        offlineMode?.let {
            json.put("offlineMode", JSONObject(gson.toJson(it)))
        }
        languageSelector?.let {
            json.put("setSynoTorLanguage", JSONObject(gson.toJson(it)))
        }
        session?.let {
            json.put("session", JSONObject(gson.toJson(it)))
        }

        // Example: environments {"prod": sdkEnabled true} plus session timeout 30 give
        // {"JSONSettings": {"prod": {"sdkEnabled": true}, "session": {"timeout": 30}}}, and null
        // sections are left out.
        val result = JSONObject()
        result.put("JSONSettings", json)
        return result
    }

    override fun toString(): String {
        return "WMSettingsConfig(environments=$environments, powerMode=$powerMode, appConfig=$appConfig, offlineMode=$offlineMode, languageSelector=$languageSelector, session=$session)"
    }
}
