/*
 * Serializes one log entry to JSON and posts it asynchronously to an endpoint chosen by the
 * entry's data center. Completion is reported through the given callback, wrapped in
 * ResponseCallback.
 */
package app.logging2

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.synotor.common.utils.log.datadog.TroubleshooterEntry
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

object LogUploader {
    /**
     * serializeNulls keeps absent fields in the JSON as explicit nulls.
     */
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val client: OkHttpClient by lazy {
        buildClient()
    }

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // BASIC level writes only request lines and response codes to the log.
        level = HttpLoggingInterceptor.Level.BASIC
    }

    private val logUrl = "https://ec.logs.example/"

    private fun buildClient(): OkHttpClient {
        return OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build()
    }

    fun upload(
        entry: TroubleshooterEntry,
        callback: (success: Boolean) -> Unit
    ) {
        val json = gson.toJson(entry)
        val postBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        // The match is case-insensitive: "EU" or "eu01" picks the EU host, while a missing session
        // or any other value uses logUrl. Both hosts end in a slash before "event/log" is
        // appended.
        val url = when(entry.attributes?.userInfo?.dataCenter?.lowercase(Locale.ROOT)) {
            "eu","eu01" -> "https://eu-ec.logs.example/"
            else -> logUrl
        }

        val request = Request.Builder()
            .url("${url}event/log")
            .post(postBody)
            .build()
        client.newCall(request).enqueue(ResponseCallback(callback))
    }
}
