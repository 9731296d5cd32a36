/*
 * Connects native code with JavaScript running in registered web views, in both directions. Web
 * views are held weakly and keyed by hash code. Each outgoing call first resolves a target on the
 * main thread, either the given view or the best-scoring live registered one. The bridge is then
 * installed: the Java interface is added, the asset scripts are injected, and the page is
 * re-checked with retries until it reports the bridge loaded. Calls go out as evaluateJavascript
 * snippets that look up a named function on the page's bridge object. Events come back through
 * onEvent and are routed to tracked overlays or to the click and visibility listeners.
 */
package app.tracking.json

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView
import callback.ClickCallbackRef
import callback.VisibilityCallbackRef
import app.elementdesc.ElemDescriptor
import app.elementdesc.ElementWrapper
import app.logging.SdkLogger
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Locale

internal class WebViewBridge(
    private val context: Context,
    private val visibilityListener: VisibilityCallbackRef,
    private val clickListener: ClickCallbackRef,
) {
    /**
     * Main-looper handler, used both by runOnMainThread and for the delay between injection rounds
     * in ensureBridgeInjected.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Keyed by hashCode, so registering the same view twice replaces its entry; entries whose view
     * was collected are pruned by removeDeadWebViews before a target is picked.
     */
    private val webViews = mutableMapOf<Int, WeakReference<WebView>>()

    internal fun registerWebView(webview: WebView) {
        webViews[webview.hashCode()] = WeakReference(webview)
        this.runOnMainThread {
            webview.settings.javaScriptEnabled
        }
    }

    fun unregisterWebView(webview: WebView) {
        val hash = webview.hashCode()
        webViews.remove(hash)
        this.runOnMainThread {
            // Keep the interface if the same web view was registered again meanwhile
            val existing = webViews[hash]?.get()
            if (existing === webview) return@runOnMainThread
            try {
                webview.removeJavascriptInterface(BRIDGE_INTERFACE)
            } catch (t: Throwable) {
                SdkLogger.error("unregisterWebView: removeJavascriptInterface failed: $t")
            }
        }
    }

    /**
     * Injected in this order by injectScripts, each one only after the previous script's
     * evaluation has returned.
     */
    private val scriptAssets = listOf(
        "wm_js_utils_lib.js",
        "wm_js_synotor_web.js",
        "wm_js_bridge.js",
    )

    /**
     * Holds this side of the latest message channel; each injection round closes it and replaces
     * it.
     */
    private var messagePort: WebMessagePort? = null
    /**
     * Evaluates to the string "true" only when the page object exists and isBridgeLoaded() returns
     * true; a missing object throws inside the try and yields false.
     */
    private val bridgeLoadedScript = """
(function() {
    try {
        return (
            typeof window._synotorNativeBridge.isBridgeLoaded === 'function' &&
            window._synotorNativeBridge.isBridgeLoaded() === true
        );
    } catch (e) {
        return false;
    }
})();""".trimIndent()


    /**
     * Invoked by page JavaScript through the interface added in ensureBridgeInjected, on a
     * WebView-owned thread rather than the main thread.
     */
    @JavascriptInterface
    fun onEvent(event: String, data: String?) {
        // Events without a payload carry nothing to route and are dropped.
        if (data.isNullOrEmpty()) return

        try {
            val msg = JSONObject(data)
            // optString yields an empty string when elemKey is absent, which leaves overlay null
            // for every branch below.
            val elemKey = msg.optString("elemKey")
            val overlay = if (elemKey.isNotEmpty()) {
                trackedElements[elemKey]
            } else {
                null
            }

            when (event) {
                "onTrackElementClicked" -> {
                    overlay?.let {
                        ElemDescriptor(msg)
                    }
                }

                "onScreenElementClicked" -> {
                    // The listener receives elemKey even when it is empty.
                    clickListener.invoke(elemKey)
                }

                "onTrackElementEditorAction" -> {
                    overlay?.let {
                        ElemDescriptor(msg)
                    }
                }

                "onTrackElementChangedFrame" -> {
                    // Layout changes touch views, so this branch hops to the main thread before
                    // calling updateLayout.
                    this.runOnMainThread {
                        ElemDescriptor(msg).let {
                            overlay?.updateLayout(it)
                        }
                    }
                }

                "onTrackElementRequestFocus" -> {
                }

                "onTrackElementFocusOut" -> {
                }

                "onTrackElementChangedVisibility" -> {
                    // A missing or non-numeric visibleState counts as 0, so such a message
                    // dismisses the overlay just like an explicit 0.
                    val isVisible = msg.optInt("visibleState", 0) == 1
                    if (overlay != null) {
                        if (!isVisible) {
                            overlay.onDismiss()
                        }
                    }
                }

                "onScreenElementsChangedVisibility" -> {
                    // Every key is treated as an element key; for example {"a":1,"b":0} reports
                    // ("a", true) and then ("b", false).
                    msg.keys().forEach { key ->
                        val value = msg.optInt(key, 0)
                        visibilityListener.invoke(key, value == 1)
                    }
                }

                else -> {
                }
            }
        } catch (t: Throwable) {
            // Malformed JSON and listener failures are logged here, so nothing propagates back
            // into the page.
            SdkLogger.error("onEvent error: $t")
        }
    }

    /**
     * Calls a function of the injected JS bridge in [webView].
     *
     * @param functionName Name of the bridge function.
     * @param arg Value passed as the single argument, JSON-encoded; omitted when null.
     * @param callback Main thread; JS return value or `null` if the bridge or the function is missing, or throws.
     */
    fun callBridgeFunction(
        webView: WebView?,
        functionName: String,
        arg: JSONObject?,
        callback: ((String?) -> Unit)?,
    ) {
        // withWebView delivers null when no target could be found, which is reported to the
        // callback as a missing bridge.
        withWebView(webView) { webViewReady ->
            if (webViewReady == null) {
                callback?.invoke(null)
                return@withWebView
            }
            // A null arg leaves the parentheses empty, so the page function is called with no
            // argument; otherwise the object's JSON text, such as {"a":1}, is placed in the call.
            val argEncoded = when (val value: Any? = arg) {
                null -> ""
                is String -> JSONObject.quote(value)
                else -> JSONObject.wrap(value)?.toString() ?: "null"
            }
            val js = """
        (function() {
            try {
                var bridge = window._synotorNativeBridge;
                if (!bridge) return null;

                var fn = bridge["$functionName"];
                if (typeof fn !== "function") return null;

                return fn($argEncoded);
            } catch (e) {
                return null;
            }
        })();
    """.trimIndent()

            // This callback already runs on the main thread, so the evaluation starts inline
            // rather than being posted.
            runOnMainThread {
                evaluateJs(webViewReady, js, callback)
            }
        }
    }

    /**
     * Runs the scripts one at a time by recursing from each evaluation's result callback; an
     * exhausted or empty iterator calls onReady at once.
     */
    fun injectScripts(
        webView: WebView,
        iterator: Iterator<String>,
        onReady: () -> Unit,
    ) {
        if (!iterator.hasNext()) {
            onReady()
            return
        }

        val asset = iterator.next()

        // The asset is read synchronously, and a read failure throws out of this method.
        val script = context.assets
            .open(asset)
            .bufferedReader()
            .use { it.readText() }

        evaluateJs(webView, script) {
            injectScripts(webView, iterator, onReady)
        }
    }

    fun findElement(
        webView: WebView?,
        element: ElementWrapper,
        usedForSegmentation: Boolean,
        scrollAllowed: Boolean,
        callback: (JSONObject?) -> Unit,
    ) {
        val json = JSONObject()
        // If a put fails, the error is logged and the request is still sent with the fields set so
        // far.
        try {
            element.source?.webElemDesc?.let { json.put("elemDesc", it.elemDesc) }
            json.put("elemKey", element.label)
            json.put("usedForSegmentation", usedForSegmentation)
            json.put("scrollAllowed", scrollAllowed)
        } catch (e: Exception) {
            SdkLogger.error(e.toString())
        }

        callBridgeFunction(webView, "findElement", json, JsonCallback(callback))
    }

    private fun withWebView(
        webView: WebView?,
        callback: (WebView?) -> Unit,
    ) {
        this.runOnMainThread {
            resolveWebView(webView, this, callback)
        }
    }

    private fun removeDeadWebViews() {
        webViews.entries.removeIf { (_, ref) ->
            val target = ref.get()
            target == null
        }
    }

    /**
     * Each round adds the interface and checks bridgeLoadedScript. If the check fails, the round
     * builds a fresh message channel, re-injects the scripts and schedules the next check after
     * retryDelayMs with one retry fewer. Every exit path calls onReady, including failures.
     * Because of that, callers learn only from the later call result whether the bridge is
     * present.
     */
    private fun ensureBridgeInjected(
        webView: WebView,
        retries: Int,
        retryDelayMs: Long,
        onReady: () -> Unit,
    ) {
        // A detached view is handed back without injecting anything.
        if (!webView.isAttachedToWindow) {
            onReady()
            return
        }

        try {
            webView.addJavascriptInterface(this, BRIDGE_INTERFACE)
        } catch (t: Throwable) {
            SdkLogger.error("ensureBridgeInjected: addJavascriptInterface failed: $t")
            onReady()
            return
        }

        evaluateJs(webView, bridgeLoadedScript) { isLoaded ->
            if (isLoaded == "true") {
                onReady()
                return@evaluateJs
            }
            // With the 10 retries passed by resolveWebView, at most ten rounds run about 50 ms
            // apart before giving up.
            if (retries <= 0) {
                onReady()
                return@evaluateJs
            }
            if (!webView.isAttachedToWindow) {
                onReady()
                return@evaluateJs
            }
            // The previous port is closed first so that only one channel is held at a time.
            try { messagePort?.close() } catch (e: Exception) {}
            messagePort = null

            val channel = try {
                webView.createWebMessageChannel()
            } catch (t: Throwable) {
                SdkLogger.error("initWebMessageBridge: createWebMessageChannel failed: $t")
                null
            }

            // Without two ports, only the channel step is skipped; script injection and the retry
            // still go ahead.
            if (channel == null || channel.size < 2) {
                SdkLogger.warn("initWebMessageBridge: no message ports (webview destroyed?)")
            } else {
                val port1 = channel[0]
                val port2 = channel[1]
                // Port 1 stays here with WebMessageBridge as its receiver, and port 2 is
                // transferred to the page in a message whose data is "_WM".
                messagePort = port1
                port1.setWebMessageCallback(WebMessageBridge(this))
                try {
                    webView.postWebMessage(
                        WebMessage("_WM", arrayOf(port2)),
                        getPageOrigin(webView),
                    )
                } catch (t: Throwable) {
                    SdkLogger.error("initWebMessageBridge: postWebMessage failed: $t")
                    try { messagePort?.close() } catch (e: Exception) {}
                    messagePort = null
                }
            }

            // The next check waits on the handler, so it runs on the main thread after the scripts
            // have been evaluated.
            injectScripts(webView, scriptAssets.iterator()) {
                handler.postDelayed({
                    ensureBridgeInjected(webView, retries - 1, retryDelayMs, onReady)
                }, retryDelayMs)
            }
        }
    }

    // Main Thread

    fun runOnMainThread(action: () -> Unit) {
        // Already on the main thread, the action completes before this call returns; otherwise it
        // is queued behind pending main-thread work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            handler.post { action() }
        }
    }

    /**
     * Overlays keyed by the elemKey that page events carry; onEvent only reads this map.
     */
    val trackedElements = mutableMapOf<String, OverlayTarget>()

    private companion object {

        private const val BRIDGE_INTERFACE = "WMJsBridgeInterface"

        // Reduces the current URL to scheme and authority, dropping path and query. A null URL, a
        // parse failure, or a scheme other than http or https gives Uri.EMPTY.
        private fun getPageOrigin(webView: WebView): Uri {
            val parsed = try {
                val url = webView.url ?: return Uri.EMPTY
                Uri.parse(url)
            } catch (t: Throwable) {
                return Uri.EMPTY
            }
            val scheme = parsed.scheme?.lowercase(Locale.ROOT)
            if (scheme != "http" && scheme != "https") return Uri.EMPTY
            val authority = parsed.authority ?: return Uri.EMPTY
            return Uri.parse("$scheme://$authority")
        }

        private fun resolveWebView(
            webView: WebView?,
            bridge: WebViewBridge,
            callback: (WebView?) -> Unit,
        ) {
            // Only when no view is given is a registered one chosen, limited to views that are
            // attached and VISIBLE.
            val target = webView ?: run {
                bridge.removeDeadWebViews()

                val candidates = bridge.webViews.values
                    .mapNotNull { it.get() }
                    .filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }

                // Scores range from 0 to 6; for example, a focused, shown, opaque view scores 6
                // and beats a shown but unfocused one at 3.
                fun score(view: WebView): Int {
                    var s = 0
                    if (view.hasFocus()) s += 3
                    if (view.isShown) s += 2
                    if (view.alpha > 0f) s += 1
                    return s
                }

                // The strict comparison keeps the earlier candidate on ties.
                val best = candidates.fold<WebView, WebView?>(null) { acc, cur ->
                    when (acc) {
                        null -> cur
                        else -> if (score(cur) > score(acc)) cur else acc
                    }
                } ?: return callback(null)
                best
            }

            // A view passed in explicitly is not checked here; ensureBridgeInjected hands a
            // detached view back unchanged.
            bridge.ensureBridgeInjected(target, 10, 50) {
                callback(target)
            }
        }

        private fun evaluateJs(
            webView: WebView,
            script: String,
            callback: ((String?) -> Unit)?,
        ) {
            try {
                // Errors thrown by the result callback are logged so they don't escape into
                // WebView's callback dispatch.
                webView.evaluateJavascript(script) { result ->
                    if (callback != null) {
                        try {
                            callback(result)
                        } catch (t: Throwable) {
                            SdkLogger.error("evaluateJs: result callback failed: $t")
                        }
                    }
                }
            } catch (t: Throwable) {
                // If evaluateJavascript itself throws, the callback still receives null, so a
                // chain such as injectScripts continues.
                callback?.invoke(null)
            }
        }
    }
}
