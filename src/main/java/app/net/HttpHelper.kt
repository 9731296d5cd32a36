/*
 * Sends JSON POST requests through one shared OkHttpClient and enqueues them asynchronously.
 * enqueueRequest adds headers in a fixed order: first the shared mutable headers map, skipping
 * null values, then the per-call map. Because addHeader appends, a name present in both maps is
 * sent twice. The response reaches the caller's callback wrapped in StringCallback.
 */
package app.net

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object HttpHelper {
    val client = OkHttpClient()
    /**
     * Process-wide headers added to every request. Entries whose value is null are left out.
     */
    val headers = HashMap<String, String?>()

    /**
     * Gives a response callback its type where callers name it.
     */
    fun OpenCallback(callback: (String?, Boolean) -> Unit): (String?, Boolean) -> Unit = callback

    fun postJson(url: String, json: JSONObject, headers: Map<String, String>, callback: (String?, Boolean) -> Unit) {
        val request = Request.Builder()
            .url(url)
            .post(json.toString().toRequestBody())

        enqueueRequest(request, headers, callback)
    }

    fun enqueueRequest(requestBuilder: Request.Builder, headers: Map<String, String>, callback: (String?, Boolean) -> Unit) {
        val headersIter = this.headers.keys.iterator()
        while (headersIter.hasNext()) {
            val key = headersIter.next()
            val value = this.headers[key]
            if (value != null) requestBuilder.addHeader(key, value)
        }

        val headersIterator = headers.entries.iterator()
        while (headersIterator.hasNext()) {
            val (key, value) = headersIterator.next()
            requestBuilder.addHeader(key, value)
        }

        val request = requestBuilder.build()
        client.newCall(request).enqueue(StringCallback(callback))
    }
}
