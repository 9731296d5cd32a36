/*
 * Connects Flutter-rendered screens to element tracking. It recognises Flutter host views, sends
 * element descriptions to an attached external bridge, and routes the bridge's callbacks to the
 * visibility and click listeners or to registered overlay targets. Nothing is tracked or found
 * until setBridge is given a non-null bridge. Setting null clears all local state. trackedElements
 * is filled by addWtTrack and read by the onTrackElement callbacks. segmentedElements records the
 * labels sent through addSegmentTrack.
 */
package app.bridge

import android.view.View
import app.element.WeakViewListener
import callback.ClickCallbackRef
import callback.VisibilityCallbackRef
import app.elementdesc.ElementWrapper
import app.logging.SdkLogger
import app.tracking.json.OverlayTarget
import com.synotor.api.bridge.WMExternalBridgeDelegate
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class FlutterBridge(
    private val visibilityListener: VisibilityCallbackRef,
    private val clickListener: ClickCallbackRef
) : ComposeTrackerBridge, WMExternalBridgeDelegate {

    companion object {
        @JvmStatic
        fun isFlutterView(view: View): Boolean {
            // Check the class hierarchy for known Flutter view class names
            var c: Class<*>? = view.javaClass
            // The walk stops before Object, so Object itself is never tested.
            while (c != null && c != Any::class.java) {
                val name = c.name
                if (name.contains("FlutterView") ||
                    name.contains("FlutterSurfaceView") ||
                    name.contains("FlutterTextureView") ||
                    name == "io.flutter.embedding.android.FlutterView") {
                    return true
                }
                c = c.superclass
            }
            // Fall back to looking for Flutter engine methods
            runCatching {
                val expected = setOf(
                    "attachToFlutterEngine",
                    "detachFromFlutterEngine",
                    "getAttachedFlutterEngine",
                    "getRenderSurface"
                )
                var cls: Class<*>? = view.javaClass
                while (cls != null && cls != Any::class.java) {
                    cls.declaredMethods.forEach {
                        if (it.name in expected)
                            // forEach and runCatching are inline, so this return exits
                            // isFlutterView directly.
                            return true
                    }
                    cls = cls.superclass
                }
            }.onFailure { SdkLogger.error(it.message) }
            // Finally, check the view's tag
            val tag = runCatching { view.tag?.toString() }.getOrNull()
            // Only "flutter" and "Flutter" substrings match; a tag containing just "FLUTTER" does
            // not.
            return tag != null && (tag.contains("flutter") || tag.contains("Flutter"))
        }
    }

    /**
     * While this is null, isTracked returns false and the find and track methods return early.
     */
    private var bridge: com.synotor.api.bridge.WMExternalBridge? = null
    private val trackedElements = ConcurrentHashMap<String, OverlayTarget>()
    private val segmentedElements = ConcurrentHashMap.newKeySet<String>()

    /**
     * The field is swapped before delegates are moved, so the new bridge sees itself set when it
     * calls back. Replacing one non-null bridge with another keeps existing entries; only null
     * clears them.
     */
    fun setBridge(bridge: com.synotor.api.bridge.WMExternalBridge?) {
        val previous = this.bridge
        this.bridge = bridge
        previous?.setDelegate(null)
        bridge?.setDelegate(this)
        if (bridge == null) { trackedElements.clear(); segmentedElements.clear() }
    }

    /**
     * Only the exact level "error" is logged as an error; every other string, such as "warning",
     * is logged as debug.
     */
    override fun logToNative(message: String, level: String) {
        if (level == "error") {
            SdkLogger.error("flutter_bridge $message")
        } else {
            SdkLogger.debug("flutter_bridge $message")
        }
    }

    override fun onScreenElementChangedVisibility(elementId: String, visibility: Int) {
        // A visibility of 0 is passed on as visible and any other value as hidden. Listener
        // exceptions are logged rather than thrown back into the bridge.
        runCatching { visibilityListener.invoke(elementId, visibility==0) }.onFailure { SdkLogger.error(it.message) }
    }

    override fun onScreenElementClicked(elementId: String) {
        runCatching { clickListener.invoke(elementId) }.onFailure{ SdkLogger.error(it.message) }
    }

    override fun onTrackElementChangedFrame(
        elemId: String,
        frameJson: String
    ) {
        // Frames for keys never registered through addWtTrack are silently ignored.
        trackedElements[elemId]?.let {
            runCatching {
                val appInspector = app.inspector.AppInspector.get()
                val activity = appInspector.findCurrentActivity()
                // Without a current activity or with a non-positive density, the factor falls back
                // to 1 and the frame stays unchanged.
                val density = activity?.resources?.displayMetrics?.density?.takeIf { item -> item > 0f } ?: 1f
                val logicalElemDesc = app.elementdesc.ElemDescriptor(JSONObject(frameJson))
                // Scale the reported frame by the display density
                if (density > 0f) {
                    // Example: density 2.5 turns the reported frame (10, 20, 110, 60) into (25,
                    // 50, 275, 150).
                    val physicalRect = logicalElemDesc.elemFrame
                    logicalElemDesc.elemFrame = android.graphics.RectF(
                        physicalRect.left * density, physicalRect.top * density,
                        physicalRect.right * density, physicalRect.bottom * density
                    )
                }
                it.updateLayout(logicalElemDesc)
            }.onFailure { SdkLogger.error(it.message) }
        }
    }

    override fun onTrackElementChangedVisibility(
        elemId: String,
        visible: Boolean
    ) {
        // Only hiding reaches the overlay: visible = false calls onDismiss, and visible = true
        // does nothing.
        runCatching { trackedElements[elemId]?.run { if(!visible) onDismiss() } }.onFailure { SdkLogger.error(it.message) }
    }

    override fun onTrackElementFocusOut(elemId: String) {
        runCatching { trackedElements[elemId] }.onFailure { SdkLogger.error(it.message) }
    }

    override fun onTrackElementRequestFocus(elemId: String) {
        runCatching { trackedElements[elemId] }.onFailure { SdkLogger.error(it.message) }
    }

    override fun isTracked(view: View): Boolean {
        if (bridge == null) return false
        // A view counts if it or its direct parent is a Flutter view; grandparents are not
        // checked.
        return isFlutterView(view) || (view.parent as? View)?.let { isFlutterView(it) }==true
    }

    override fun findElementInHost(
        listener: WeakViewListener,
        view: View,
        wrapper: ElementWrapper,
        autoScroll: Boolean,
        callback: (WeakViewListener?) -> Unit
    ) {
        // The bridge is read once so the whole call works against one instance even if setBridge
        // runs meanwhile.
        val currentBridge = bridge
        val source = wrapper.source
        val wtDesc = source?.webElemDesc
        // Each path ends in the callback, with null meaning not found or failed.
        if (currentBridge == null || source == null || wtDesc == null) { callback(null); return }
        try {
            // allowScroll carries autoScroll to the bridge as part of the description.
            val descJson = wtDesc.toJson().apply { put("allowScroll", autoScroll) }
            // Errors inside the result lambda are caught separately from errors thrown by the
            // request itself.
            currentBridge.elementForDescription(descJson) { result ->
                try {
                    if (result != null) {
                        val logicalElemDesc = app.elementdesc.ElemDescriptor(result)
                        val density = view.resources?.displayMetrics?.density?.takeIf { item -> item > 0f } ?: 1f
                        // Scale the reported frame by the display density
                        if (density > 0f) {
                            val physicalRect = logicalElemDesc.elemFrame
                            logicalElemDesc.elemFrame = android.graphics.RectF(
                                physicalRect.left * density, physicalRect.top * density,
                                physicalRect.right * density, physicalRect.bottom * density
                            )
                        }
                        // Storing the scaled descriptor on the source lets a later addSegmentTrack
                        // read it.
                        source.webElemDesc = logicalElemDesc
                        // A found Flutter element is always marked visible, with no on-screen
                        // check.
                        listener.isVisible = true
                        callback(listener)
                    } else {
                        callback(null)
                    }
                } catch (e: Throwable) {
                    SdkLogger.error("flutter findElementInHost failed: ${e.message}")
                    callback(null)
                }
            }
        } catch (e: Exception) {
            SdkLogger.error("flutter elementForDescription failed: ${e.message}")
            callback(null)
        }
    }

    override fun addWtTrack(
        view: View,
        logicalElemDesc: app.elementdesc.ElemDescriptor,
        overlay: app.tracking.json.OverlayTarget
    ) {
        val currentBridge = bridge ?: return
        runCatching {
            // A missing key becomes the empty string, so keyless elements share one map entry.
            val elemKey = logicalElemDesc.elemKey ?: ""
            val json = logicalElemDesc.toJson().apply {
                put("elemId", elemKey)
                // isInput is true only for type exactly "input"; a null type gives false.
                put("isInput", logicalElemDesc.type?.let{ type -> type == "input" }==true)
                put("inputAutoFocus", logicalElemDesc.ignoreText)
            }
            // The overlay is registered before the bridge call, so frame callbacks can already
            // find it. It stays registered if the call throws.
            trackedElements[elemKey] = overlay
            currentBridge.trackElementForSWT(json)
        }.onFailure { SdkLogger.error(it.message) }
    }

    override fun removeWtTrack(view: View, elemKey: String) {
        // Local removal below happens even when the bridge is null or the untrack call fails.
        runCatching { bridge?.untrackElementForSWT(elemKey) }
            .onFailure { SdkLogger.error("flutter untrackElementForSWT failed: ${it.message}") }
        trackedElements.remove(elemKey)
    }

    override fun addSegmentTrack(
        view: View,
        wrapper: ElementWrapper,
        label: String
    ): Boolean {
        val currentBridge = bridge ?: return false
        val src = wrapper.source ?: return false
        val desc = src.webElemDesc ?: return false
        return try {
            val json = desc.toJson().apply {
                put("elemId", label)
                put("isTrackedForInteraction", true)
            }
            // The label is recorded first and removed again if building or sending the request
            // throws. The completion lambda is empty, so true only means the request was sent.
            segmentedElements.add(label)
            currentBridge.trackElementForSegment(json) {}
            true
        } catch (t: Throwable) {
            SdkLogger.error("flutter startSegmentationTracking failed: ${t.message}")
            segmentedElements.remove(label)
            false
        }
    }

    override fun removeSegmentTrack(label: String) {
        // Only the local set is updated; the bridge is not told.
        segmentedElements.remove(label)
    }

    /**
     * Every view is accepted here; isTracked does the narrowing.
     */
    override fun supportsView(view: View) = true
}
