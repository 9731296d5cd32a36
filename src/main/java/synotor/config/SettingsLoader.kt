/*
 * Fetches remote JSON through HttpHelper's queued requests and turns each response body into a
 * typed result delivered to a callback. Each fetch method builds a request from the given URL with
 * an empty header map and passes the body and success flag to a matching parse or handle method,
 * which can also be called directly with a body already in hand. Every failure path, whether a
 * failed request, a missing body or JSON that will not parse, ends by calling the callback with
 * null instead of throwing. buildSettingsUrl builds a per-account settings.json address from a
 * data center and an optional stage.
 */
package synotor.config

import app.logging.AppLogger
import app.net.HttpHelper
import app.serialization.GsonProvider
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

object SettingsLoader {

    fun fetchConfig(
        onResult: (SettingsFetchResult?) -> Unit,
        url: String
    ) {
        HttpHelper.enqueueRequest(
            Request.Builder().url(url),
            emptyMap()
        ) { body, success ->
            parseConfig(onResult, body, success)
        }
    }

    fun parseConfig(
        onResult: (SettingsFetchResult?) -> Unit,
        body: String?,
        success: Boolean
    ) {
        if (!success || body == null) {
            onResult(null)
            return
        }

        // When no object can be cut out of the body, the callback gets null and the method
        // returns, the same as for a failed request.
        val obj = jsonObjectIn(body) ?: return onResult(null)

        val eventServer = obj.optString("EventServer", null)
        val configFile = obj.optString("SynoTorConfigFile", null)
        val themeFiles = obj.optJSONObject("ThemeFiles")
        // The theme URL comes from ThemeFiles.default first; the top-level ThemeFile is used when
        // ThemeFiles is absent or resolveMainUrl gives null for its default.
        var themeFileUrl = themeFiles?.let { UrlResolver.resolveMainUrl(it.opt("default")) }
        if (themeFileUrl == null) {
            themeFileUrl = UrlResolver.resolveMainUrl(obj.opt("ThemeFile"))
        }
        val playerApiServer = obj.optString("PlayerApiServer", null)
        val playerServer = obj.optString("PlayerServer", null)
        val accountId = obj.optString("AccountId", null)
        val dfs = obj.optJSONArray("DataFiles")
        // Only the first DataFiles entry is read; its url and languages fill the result, and any
        // further entries are ignored.
        val dataFile = dfs?.optJSONObject(0)
        val dataFileUrl = dataFile?.optString("url", null)
        // The languages array is re-serialized and read by Gson into Language objects; a missing
        // entry or array gives an empty list, not null.
        val languages = dataFile?.optJSONArray("languages")?.let {
            GsonProvider.gson.value.fromJson(it.toString(), Array<Language>::class.java).toList()
        } ?: listOf()
        // Environment is null when the key is absent, and also when it is present but negative or
        // not readable as an int, since optInt falls back to -1; for example 2 gives 2 and "x"
        // gives null.
        val environment = if (obj.has("Environment")) obj.optInt("Environment", -1).takeIf { it >= 0 } else null

        // Named and positional arguments are mixed, so the unnamed ones must stay in the
        // constructor's parameter order.
        onResult(
            SettingsFetchResult(
                eventServer = eventServer,
                configFile,
                dataFileUrl,
                themeFileUrl,
                languages = languages,
                environment,
                playerApiServer = playerApiServer,
                playerServer = playerServer,
                accountId = accountId
            )
        )
    }

    fun buildSettingsUrl(accountId: String, stage: String?, dataCenter: String): String {
        // An unknown dataCenter throws IllegalArgumentException before any URL is built.
        val domain = when (dataCenter) {
            "eu" -> ""
            "qa" -> ""
            "dev" -> "cdn2.dev-cdn.example"
            "eu01" -> ""
            "prod" -> ""
            "us01" -> "cdn-us01.cloud-cdn.example"
            else -> throw IllegalArgumentException("Unknown dataCenter: $dataCenter")
        }
        // The current time as the forceUpdate query value gives each call a distinct URL.
        val timestamp = System.currentTimeMillis()
        // A null or blank stage, or "production" in any letter case, gives no stage segment; any
        // other stage is lowercased into the path, so "Beta" for account 42 gives
        // /users/42/beta/settings.json.
        return if (stage.isNullOrBlank() || stage.lowercase(Locale.ROOT) == "production") {
            "https://$domain/users/$accountId/settings.json?forceUpdate=$timestamp"
        } else {
            "https://$domain/users/$accountId/${stage.lowercase(Locale.ROOT)}/settings.json?forceUpdate=$timestamp"
        }
    }

    fun fetchDataFile(
        onResult: (JSONObject?) -> Unit,
        url: String
    ) {
        HttpHelper.enqueueRequest(
            Request.Builder().url(url),
            emptyMap()
        ) { body, success ->
            handleDataFileResponse(url, onResult, body, success)
        }
    }

    fun handleDataFileResponse(
        url: String,
        onResult: (JSONObject?) -> Unit,
        body: String?,
        success: Boolean
    ) {
        // Unlike the other parse paths, this one logs the URL that failed.
        if (!success || body == null) {
            AppLogger.error("Failed to fetch data file from $url")
            onResult(null)
            return
        }
        // The whole body is parsed as given, without the brace trimming of jsonObjectIn; malformed
        // JSON gives null.
        onResult(try { JSONObject(body) } catch (e: JSONException) { null })
    }

    fun fetchJsonSettings(
        onResult: (SettingsConfig?) -> Unit,
        url: String
    ) {
        HttpHelper.enqueueRequest(
            Request.Builder().url(url),
            emptyMap()
        ) { remoteResponse, remoteSuccess ->
            parseJsonSettings(onResult, remoteResponse, remoteSuccess)
        }
    }

    fun parseJsonSettings(
        onResult: (SettingsConfig?) -> Unit,
        body: String?,
        success: Boolean
    ) {
        if (!success || body == null) {
            onResult(null)
            return
        }
        val obj = jsonObjectIn(body) ?: return onResult(null)
        val jsonSettings = obj.optJSONObject("JSONSettings")
        // A body without a JSONSettings object also gives null, so the callback cannot tell a
        // missing section from a failed fetch.
        val remoteConfig = jsonSettings?.let { RemoteConfigParser.parseRemoteConfig(it) }
        onResult(remoteConfig)
    }

    /**
     * The JSON object between the body's first '{' and last '}', or null when there is none or it
     * is malformed; the callers then give null as a failed fetch does.
     */
    private fun jsonObjectIn(body: String): JSONObject? = try {
        // A body with no '{' makes indexOf return -1 and substring throw, which the catch turns
        // into null; for cb({"a":1}); the text {"a":1} is parsed.
        val jsonStart = body.indexOf('{')
        val jsonEnd = body.lastIndexOf('}')
        val cleanJson = body.substring(jsonStart, jsonEnd + 1)
        JSONObject(cleanJson)
    } catch (e: Exception) {
        null
    }
}
