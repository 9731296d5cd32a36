package app.tracking.json

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Result callback that parses the returned string into a [JSONObject]
 * and forwards it to the registered callback, or null on any failure.
 */
internal class JsonCallback(
    private val callback: (JSONObject?) -> Unit,
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        // The literal texts "null" and "undefined" count as no result, the same as null or blank.
        if (result == null || result.isBlank() || result == "null" || result == "undefined") {
            callback(null)
            return
        }
        try {
            val clean = if (result.startsWith("\"")) JSONTokener(result).nextValue().toString() else result
            callback(JSONObject(clean))
        } catch (_: Throwable) {
            callback(null)
        }
    }
}
