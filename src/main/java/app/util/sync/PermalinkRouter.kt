/*
 * Accepts a URL only when its scheme matches, ignoring case, the scheme built from the expected
 * one. It then splits the URL into a system guid, version, action and decoded query parameters,
 * and maps a supported action onto a SynotorCommon call. Queued URLs in StringRegistry are drained
 * under its lock and dispatched in order. A malformed link or a missing required parameter ends
 * handling silently, and only an unknown action is logged.
 */
package app.util.sync

import app.event.DeepLinkCallback
import app.logging.SdkLogger
import com.synotor.api.permalink.SynoTorPermalinks
import java.net.URLDecoder
import java.util.Locale
import synotor.core.PendingStartItem
import synotor.core.SynotorCommon

/**
 * Parses permalinks and routes them to SDK actions.
 */
internal object PermalinkRouter {

    /**
     * A link whose version is not in this set is parsed and then dropped.
     */
    private val SUPPORTED_VERSIONS = setOf("1.0")

    fun dispatchPermalink(
        url: String,
        expectedScheme: String,
    ) {
        // A URL without "://" or with an empty scheme is ignored.
        val actualScheme = url.substringBefore("://", missingDelimiterValue = "")
            .takeIf { it.isNotEmpty() }
            ?: return
        if (actualScheme.lowercase(Locale.ROOT) !=
            SynoTorPermalinks.scheme(expectedScheme).lowercase(Locale.ROOT)
        ) {
            return
        }

        // A malformed percent escape makes URLDecoder throw; such a link is ignored.
        val parsed = try { run {
            if (!actualScheme.startsWith("com.synotor.api.")) return@run null
            val systemGuid = actualScheme.removePrefix("com.synotor.api.")
            if (systemGuid.isEmpty()) return@run null

            val rest = url.substringAfter("://", missingDelimiterValue = "")
                .takeIf { it.isNotEmpty() }
                ?: return@run null
            // The version is everything before the first slash after "://", so a link with no
            // slash is rejected.
            val slash = rest.indexOf('/')
            if (slash < 0) return@run null

            val version = rest.substring(0, slash)
            if (version.isEmpty()) return@run null

            val pathAndQuery = rest.substring(slash + 1)
            val query = pathAndQuery.indexOf('?')
            val actionRaw = if (query < 0) pathAndQuery else pathAndQuery.substring(0, query)
            // Slashes on both ends are trimmed, so "1.0//send_event/" gives the action
            // "send_event".
            val action = actionRaw
                .trim('/')
                .takeIf { it.isNotEmpty() }
                ?: return@run null

            val queryRaw = if (query < 0) null else pathAndQuery.substring(query + 1)

            val params = if (queryRaw.isNullOrEmpty()) {
                emptyMap()
            } else {
                // Empty pairs are skipped, and a key without '=' maps to an empty value.
                // URLDecoder turns '+' into a space, and toMap keeps the last value of a repeated
                // key.
                queryRaw.split('&')
                    .mapNotNull { pair ->
                        if (pair.isEmpty()) return@mapNotNull null
                        val eq = pair.indexOf('=')
                        if (eq < 0) {
                            URLDecoder.decode(pair, "UTF-8") to ""
                        } else {
                            val rawKey = pair.substring(0, eq)
                            val rawValue = pair.substring(eq + 1)
                            val key = URLDecoder.decode(rawKey, "UTF-8")
                            val value = URLDecoder.decode(rawValue, "UTF-8")
                            key to value
                        }
                    }
                    .toMap()
            }

            ParsedPermalink(
                systemGuid = systemGuid,
                version = version,
                action = action,
                params = params,
            )
        } } catch (e: IllegalArgumentException) { null } ?: return

        if (parsed.version !in SUPPORTED_VERSIONS) return

        when (parsed.action) {
            "start_item" -> {
                // A missing or non-numeric item_id drops the link. With no current session, the
                // launch is stored as pending and replaces any earlier one.
                val itemId = parsed.params["item_id"]?.toIntOrNull() ?: return
                val redirect = parsed.params["redirect"]?.takeIf { it.isNotBlank() }
                val session = SynotorCommon.currentSession
                if (session == null) {
                    SynotorCommon.pendingLaunch = PendingStartItem(
                        itemId, redirect, DeepLinkCallback.Permalink
                    )
                } else {
                    SynotorCommon.openDeepLink(
                        session, itemId, redirect, DeepLinkCallback.Permalink
                    )
                }
            }
            "send_event" -> {
                val name = parsed.params["name"]?.takeIf { it.isNotBlank() } ?: return
                // Every parameter except name becomes event data.
                val data = parsed.params.filterKeys { it != "name" }.mapValues { it.value }
                SynotorCommon.trackEvent(name, data)
            }
            "set_user_id" -> {
                // A missing or empty user_id is passed on as null.
                val id = parsed.params["user_id"]?.takeIf { it.isNotEmpty() }
                SynotorCommon.setUserId(id)
            }
            "set_variable" -> {
                val key = parsed.params["key"]?.takeIf { it.isNotBlank() } ?: return
                // A missing or empty value is passed on as null, but the key must not be blank.
                val value = parsed.params["value"]?.takeIf { it.isNotEmpty() }
                SynotorCommon.setUserAttribute(key, value)
            }
            "restart_sdk" -> {
                // Does nothing unless a pending callback is registered.
                val callback = SynotorCommon.pendingCallback ?: return
                callback.invoke()
            }
            else -> {
                SdkLogger.error("Permalink unknown action: ${parsed.action}")
            }
        }
    }

    fun processPendingPermalinks() {
        // Without a system guid nothing is drained, and the queued URLs stay for a later call.
        val expectedScheme = SynotorCommon.getSessionState().systemGuid ?: return
        val pending: List<String> = synchronized(StringRegistry.lock) {
            // Taking a snapshot and clearing under the lock means each URL is dispatched once, and
            // dispatch runs outside the lock.
            val snapshot = StringRegistry.entries.toList()
            StringRegistry.entries.clear()
            snapshot
        }
        for (url in pending) {
            dispatchPermalink(url, expectedScheme)
        }
    }

    fun clearPendingPermalinks() {
        synchronized(StringRegistry.lock) { StringRegistry.entries.clear() }
    }
}
