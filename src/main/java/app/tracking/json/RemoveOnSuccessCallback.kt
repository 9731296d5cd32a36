package app.tracking.json

import org.json.JSONObject

/**
 * Result callback that removes [key] from [WebViewBridge.trackedElements]
 * whatever the result is: blank, parsed or failing to parse.
 */
internal class RemoveOnSuccessCallback(
    private val owner: WebViewBridge,
    private val key: String,
) : (String?) -> Unit {
    /**
     * Every path removes the key. The parsed value is never inspected, so only the call itself
     * matters.
     */
    override fun invoke(result: String?) {
        if (result == null || result.isBlank() || result == "null" || result == "undefined") {
            owner.trackedElements.remove(key)
            return
        }
        try {
            val clean = if (result.startsWith("\"")) JSONObject(result).toString() else result
            owner.trackedElements.remove(key)
        } catch (_: Throwable) {
            owner.trackedElements.remove(key)
        }
    }
}
