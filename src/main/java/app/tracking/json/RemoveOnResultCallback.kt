package app.tracking.json

import org.json.JSONObject

/**
 * Removes key on every result, whether blank, parsed or failing to parse.
 */
internal class RemoveOnResultCallback(
    private val owner: WebViewBridge,
    private val key: String,
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        // treat null/blank as failure — remove key. otherwise parse.
        if (result == null || result.isBlank() || result == "null" || result == "undefined") {
            owner.trackedElements.remove(key)
            return
        }
        try {
            // clean is unused. Parsing only decides which branch does the removal.
            val clean = if (result.startsWith("\"")) JSONObject(result).toString() else result
            // result handled — remove the key
            owner.trackedElements.remove(key)
        } catch (_: Throwable) {
            // JSON parse failed — treat as failure
            owner.trackedElements.remove(key)
        }
    }
}
