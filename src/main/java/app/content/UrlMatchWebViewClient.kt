/*
 * Watches a WebView's navigation and fires WidgetActions.postOnce with the shared flag, handler
 * and callback when a page finishes loading at, or navigation is attempted to, the target URL.
 * targetUrl is compared as given, while only incoming URLs are normalized here.
 */
package app.content

import android.os.Handler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.callback.PromotionCallback
import kotlin.jvm.internal.Ref

class UrlMatchWebViewClient(
    val targetUrl: String,
    val loaded: Ref.BooleanRef,
    val handler: Handler,
    val callback: PromotionCallback?
) : WebViewClient() {

    private fun String.normalize() = Regex("^https?://", RegexOption.IGNORE_CASE).replaceFirst(trim(), "").removeSuffix("/")

    override fun onPageFinished(view: WebView?, pageUrl: String?) {
        super.onPageFinished(view, pageUrl)
        if (pageUrl.isNullOrBlank() ||
            pageUrl.normalize() != targetUrl
        ) return
        WidgetActions.postOnce(loaded, handler, callback)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (request.url?.toString().isNullOrBlank() ||
            request.url?.toString()?.normalize() != targetUrl
        ) return false
        WidgetActions.postOnce(loaded, handler, callback)
        // A matching navigation is consumed, so the WebView does not load that page.
        return true
    }
}
