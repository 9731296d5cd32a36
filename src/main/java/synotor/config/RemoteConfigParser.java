/*
 * Turns a remote JSON configuration into a SettingsConfig by converting it through the shared Gson
 * instance into a tree. Each top-level object member that carries an sdkEnabled field becomes an
 * EnvironmentConfig in a map keyed by the lower-cased member name. The named sections powerMode,
 * appConfig, offlineMode, setSynoTorLanguage and session are read separately, and each is null
 * when absent.
 */
package synotor.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import app.serialization.GsonProvider;

public abstract class RemoteConfigParser {

    public static SettingsConfig parseRemoteConfig(JSONObject json) {
        Object value = GsonProvider.gson.getValue();
        value.getClass();
        Gson gson = (Gson) value;

        JsonObject root = (JsonObject) gson.fromJson(json.toString(), JsonObject.class);

        // Insertion order follows the JSON members. Two names that differ only in case, such as
        // "Prod" and "PROD", collapse to one key, and the later entry wins.
        Map map = new LinkedHashMap();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            entry.getClass();
            String key = (String) entry.getKey();
            JsonElement jsonValue = (JsonElement) entry.getValue();

            // Only object entries carrying an sdkEnabled flag are kept, keyed in lower case.
            if (!jsonValue.isJsonObject()) continue;
            JsonObject objectValue = jsonValue.getAsJsonObject();
            if (!objectValue.has("sdkEnabled")) continue;

            EnvironmentConfig environmentToken = (EnvironmentConfig) gson.fromJson((JsonElement) objectValue, (Class) EnvironmentConfig.class);
            key.getClass();
            // Locale.ROOT keeps the lower-casing the same on every device locale, so "Production"
            // always becomes "production".
            String lowerKey = key.toLowerCase(Locale.ROOT);
            lowerKey.getClass();
            map.put(lowerKey, environmentToken);
        }

        // Kept as a raw JsonObject rather than mapped to a class; Gson's getAsJsonObject yields
        // null when the member is missing.
        JsonObject powerMode = (JsonObject) root.getAsJsonObject("powerMode");

        JsonElement appConfigElement = root.get("appConfig");
        // Each optional section is deserialized only when its member exists, so a missing section
        // becomes null instead of an empty object.
        AppConfig appConfig = appConfigElement != null ? (AppConfig) gson.fromJson(appConfigElement, (Class) AppConfig.class) : null;

        JsonElement offlineElement = root.get("offlineMode");
        OfflineModeConfig offlineMode = offlineElement != null ? (OfflineModeConfig) gson.fromJson(offlineElement, (Class) OfflineModeConfig.class) : null;

        JsonElement languageElement = root.get("setSynoTorLanguage");
        LanguageSelectorConfig languageConfig = languageElement != null ? (LanguageSelectorConfig) gson.fromJson(languageElement, (Class) LanguageSelectorConfig.class) : null;

        JsonElement sessionElement = root.get("session");
        SessionConfig session = sessionElement != null ? (SessionConfig) gson.fromJson(sessionElement, (Class) SessionConfig.class) : null;

        return new SettingsConfig(map, powerMode, appConfig, offlineMode, languageConfig, session);
    }
}
