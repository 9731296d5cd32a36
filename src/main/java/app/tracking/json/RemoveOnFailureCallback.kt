package app.tracking.json

import org.json.JSONTokener
import app.logging.SdkLogger

/**
 * Result callback for trackElement. When the result is anything other
 * than "true" the key is removed from [WebViewBridge.trackedElements]
 * and the failure is logged. Blank results and parse errors are ignored.
 */
internal class RemoveOnFailureCallback(
    private val owner: WebViewBridge,
    private val key: String,
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        // With no result the key stays tracked; only a present value other than "true" removes it.
        if (result == null || result.isBlank() || result == "null" || result == "undefined") {
            return
        }
        try {
            val clean = if (result.startsWith("\"")) JSONTokener(result).nextValue().toString() else result
            if (clean == "true") {
                // tracked successfully — keep the key
            } else {
                owner.trackedElements.remove(key)
                SdkLogger.warn("trackElement failed for key=$key")
            }
        } catch (_: Throwable) {
            // ignore parse errors — don't remove from tracked on malformed result
        }
    }
}
