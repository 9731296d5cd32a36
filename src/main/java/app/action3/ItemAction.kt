package app.action3

import android.text.TextUtils
import kotlin.math.abs
import org.json.JSONObject

/**
 * Action parsed from a JSON object
 */
class ItemAction(
    /**
     * Optional id; null for the predefined actions
     */
    val id: String?,
    json: JSONObject
) {
    companion object {
        /**
         * Predefined actions are built once on first access and have a null id.
         */
        @JvmField
        val closeActionLazy = lazy { ItemAction(null, JSONObject().put("type", "close")) }
        val closeAction by closeActionLazy

        private val clickNextLazy = lazy { ItemAction(null, JSONObject().put("type", "clickNext")) }

        private val destroyActionLazy = lazy { ItemAction(null, JSONObject().put("type", "destroy")) }
        val destroyAction by destroyActionLazy

        private val openMenuLazy = lazy { ItemAction(null, JSONObject().put("type", "openMenu")) }
    }

    /**
     * Returns action type.
     */
    val type = json.optString("type")

    /**
     * Returns action params (if action type is url) or null if action type is not url
     */
    val params: Map<String?, String?>? = if ("url" == type ) {
        val linkObject = json.optJSONObject("params")
        // An empty or missing "params.link" falls back to the top-level "href".
        var link = linkObject?.optString("link") ?: ""
        if (TextUtils.isEmpty(link)) {
            link = json.optString("href")
        }
        mapOf(Pair("link", link))
    } else null

    /**
     * Returns action name
     */
    val name = json.optString("name")

    /**
     * Returns the item id, or 0 if absent
     */
    val itemId = json.optInt("itemId")

    /**
     * Optional payload from "synotorData"; null unless both key and value are non-blank
     */
    val data = json.optJSONObject("synotorData")?.let { synoTorData ->
        val key = synoTorData.optString("key").trim().takeIf { it.isNotEmpty() } ?: return@let null
        // Key and value are trimmed, and if either one is blank the whole payload is dropped.
        val value = synoTorData.optString("value").trim().takeIf { it.isNotEmpty() } ?: return@let null
        // Non-numeric, negative, infinite or NaN durations fall back to 0, since NaN fails both
        // comparisons; toLong truncates, so "2.9" gives 2.
        var duration = synoTorData.optString("duration").toDoubleOrNull()?.takeIf { abs(it) <= Double.MAX_VALUE && it >= 0 } ?: 0.0
        ActionPayload(duration.toLong(), key, value)
    }

    /**
     * True when the action should close after it runs; defaults to false for "none" and "url"
     */
    @JvmField
    var closeAfterAction: Boolean = json.optBoolean("closeAfterAction", if (type == "none" || type == "url") false else true)
}
