package app.overlay2

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import app.callback.PromotionCallback
import app.content.UrlMatchWebViewClient
import app.content.WebContent
import app.content.WidgetActions
import app.logging.SdkLogger
import kotlin.jvm.internal.Ref

class WebViewWidgetView(context: Context, model: WebContent, rect: Rect, val listener: PromotionCallback?) :
    BaseElementView(context, model, rect) {
    val webView = WebView(mContext)

    init {
        try {
            isClickable = true
            // setup webview
            configureWebView()
            // configureWebView runs first, so JavaScript, DOM storage and the dismiss client are
            // in place before the first load.
            if (mModel is WebContent) {
                val url = WidgetActions.sanitizeWidgetUrl((mModel as WebContent).url)
                // check if the url is not the same as the originalUrl and load it
                if (url != null && url != webView.originalUrl) {
                    webView.loadUrl(url)
                }
            }
            webView.layoutParams = mLayoutParams
            addView(webView)
        } catch (e: Exception) {
            SdkLogger.error("WMWebViewWidgetView", e.message.toString())
        }
    }

    /**
     * This function configures the webView to enable JavaScript and DOM storage
     * and sets the WebViewClient to handle the dismiss url
     */
    fun configureWebView() {
        // only configure when the widget url is valid
        if (mModel is WebContent && WidgetActions.sanitizeWidgetUrl((mModel as WebContent).url) != null) {
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
        } else {
            return
        }
        val dismissUrl = (mModel as WebContent).dismissUrl
        if (dismissUrl.isNullOrBlank()) return // Do not set a client if no dismiss url is provided
        // The flag starts false and is shared with the client, which may change it.
        val shouldDismiss = Ref.BooleanRef().apply { element = false }
        val handler = Handler(Looper.getMainLooper())
        val cleanedUrl = dismissUrl.trim().replaceFirst("^https?://".toRegex(RegexOption.IGNORE_CASE), "").removeSuffix("/")
        webView.webViewClient = UrlMatchWebViewClient(cleanedUrl, shouldDismiss, handler, listener)
    }
}
