/*
 * Puts a WebView-backed WebViewBridge behind the same tracker bridge interface used for Flutter.
 * Each operation becomes a named bridge function with JSON parameters, and its completion callback
 * receives webBridge and the element key. Overlays live in webBridge.trackedElements, not in this
 * class.
 */
package app.bridge

import android.content.Context
import android.view.View
import android.webkit.WebView
import app.element.WeakViewListener
import callback.ClickCallbackRef
import callback.VisibilityCallbackRef
import app.elementdesc.ElementWrapper
import app.logging.SdkLogger
import app.tracking.json.RemoveOnFailureCallback
import app.tracking.json.RemoveOnResultCallback
import app.tracking.json.RemoveOnSuccessCallback
import app.tracking.json.WebViewBridge
import org.json.JSONObject

class WebViewElementBridge(
    context: Context,
    visibilityCallback: VisibilityCallbackRef,
    clickCallback: ClickCallbackRef
) : ComposeTrackerBridge {

    internal val webBridge = WebViewBridge(context, visibilityCallback, clickCallback)

    override fun supportsView(view: View): Boolean = true

    /**
     * Only WebView instances are tracked; the other methods cast view to WebView and throw
     * ClassCastException for anything else.
     */
    override fun isTracked(view: View): Boolean = view is WebView

    override fun addSegmentTrack(view: View, wrapper: ElementWrapper, label: String): Boolean {
        // The label is stored on the wrapper before the lookup. The lookup runs for segmentation
        // without scrolling, and its result is ignored, so this always returns true.
        wrapper.label = label
        webBridge.findElement(view as WebView, wrapper, usedForSegmentation = true, scrollAllowed = false) {}
        return true
    }

    override fun removeSegmentTrack(label: String) {
        val callbackParams = JSONObject().apply { put("elemKey", label) }
        // No WebView is passed, so untracking goes by key alone.
        webBridge.callBridgeFunction(null, "untrackSegmentElement", callbackParams, RemoveOnSuccessCallback(webBridge, label))
    }

    override fun addWtTrack(
        view: View,
        logicalElemDesc: app.elementdesc.ElemDescriptor,
        overlay: app.tracking.json.OverlayTarget
    ) {
        val webView = view as WebView
        var callbackParams = JSONObject()
        var elemKey = ""
        try {
            // If building the parameters fails, an empty object is sent so the trackElement call
            // still goes out.
            callbackParams = try {
                JSONObject().apply {
                    put("elemDesc", logicalElemDesc.elemDesc)
                    put("elemKey", logicalElemDesc.elemKey)
                }
            } catch (e: Exception) {
                SdkLogger.debug(e.toString())
                JSONObject()
            }
            elemKey = logicalElemDesc.elemKey ?: ""
            // The overlay is registered before trackElement is called. If the key cannot be read,
            // elemKey stays "" for the failure callback.
            webBridge.trackedElements[elemKey] = overlay
        } catch (e: Exception) {
            SdkLogger.error(e.toString())
        }
        webBridge.callBridgeFunction(webView, "trackElement", callbackParams, RemoveOnFailureCallback(webBridge, elemKey))
    }

    override fun removeWtTrack(view: View, elemKey: String) {
        val webView = view as WebView
        val json = JSONObject().apply { put("elemKey", elemKey) }
        webBridge.callBridgeFunction(webView, "untrackElement", json, RemoveOnResultCallback(webBridge, elemKey))
    }

    override fun findElementInHost(
        listener: WeakViewListener,
        view: View,
        wrapper: ElementWrapper,
        autoScroll: Boolean,
        callback: (WeakViewListener?) -> Unit
    ) {
        webBridge.findElement(
            view as WebView,
            wrapper,
            usedForSegmentation = false,
            scrollAllowed = autoScroll,
        ) { result ->
            if (result != null) {
                val logicalElemDesc = app.elementdesc.ElemDescriptor(result)
                val isVisibleOnScreen = RectVisibility.isVisibleOnScreen(logicalElemDesc.elemFrame)
                val source = wrapper.source
                source?.let {
                    it.webElemDesc = logicalElemDesc
                }
                // Visible only when visibility is 0 and the frame lies on screen.
                listener.isVisible = logicalElemDesc.visibility == 0 && isVisibleOnScreen
                // Without a source there is nowhere to store the descriptor, so null is reported
                // even though an element was found.
                callback(if (source == null) null else listener)
            } else {
                callback(null)
            }
        }
    }
}
