/*
 * Keeps tracked Compose elements in step with the screen by polling on the main thread every
 * TICK_MS. startTicking begins one self-rescheduling loop, tick rereads each element's node and
 * bounds, and stopIfIdle ends the loop once both maps are empty. The ticking flag is touched only
 * inside tasks on the main looper. tick also fills segmentBounds, which onTouchEvent reads to turn
 * a finger-up into a click callback.
 */
package app.compose.tracking

import android.app.Activity
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import app.elementdesc.ElemDescriptor
import app.inspector.TouchObserver
import app.logging.SdkLogger
import app.tracking.json.OverlayTarget
import callback.ClickCallbackRef
import callback.VisibilityCallbackRef
import java.util.concurrent.ConcurrentHashMap

/**
 * Follows Compose elements while something tracks them. A main-thread tick finds each element
 * again: step overlays (trackedElements) get the new frame or are dismissed when the element is
 * gone; rule tracks (segmentTracks) report visibility changes. A tap inside a rule-tracked element
 * is reported as a click. Ticking stops when nothing is tracked.
 */
class ComposeViewTracker(
    private val visibilityCallback: VisibilityCallbackRef,
    private val clickCallback: ClickCallbackRef
) : TouchObserver {

    /**
     * Rule tracks by key; the same key also indexes segmentStates and segmentBounds.
     */
    @JvmField
    val segmentTracks = ConcurrentHashMap<String, CacheRef>()

    /** Last visibility reported per rule track. */
    @JvmField
    val segmentStates = ConcurrentHashMap<String, Boolean>()

    /**
     * Step overlays by key; their listeners are cast to OverlayTarget when notified.
     */
    @JvmField
    val trackedElements = ConcurrentHashMap<String, TrackedBounds>()

    /** Window bounds of the rule-tracked elements seen on the last tick, for taps. */
    private val segmentBounds = ConcurrentHashMap<String, RectF>()
    private val handler = Handler(Looper.getMainLooper())
    private var ticking = false
    private val tickTask = object : Runnable {
        override fun run() {
            tick()
            // Reschedules itself while the flag is set; stopIfIdle clears the flag and removes the
            // pending post, which ends the chain.
            if (ticking) handler.postDelayed(this, TICK_MS)
        }
    }

    fun startTicking() {
        // Posted so that the flag check runs on the main thread; repeated calls start only one
        // tick chain.
        handler.post {
            if (!ticking) {
                ticking = true
                handler.post(tickTask)
            }
        }
    }

    fun stopIfIdle() {
        handler.post {
            // Checked when the post runs, so a track added between the call and the run keeps the
            // loop going.
            if (segmentTracks.isEmpty() && trackedElements.isEmpty()) {
                ticking = false
                handler.removeCallbacks(tickTask)
            }
        }
    }

    fun tick() {
        try {
            for (tracked in trackedElements.values) {
                val host = tracked.ref.get() as? View
                val node = host?.takeIf { it.isAttachedToWindow }
                    ?.let { ComposeFinder.findComposeView(it, tracked.owner, false) }
                val bounds = node?.takeIf { SemanticsNodeHelper.isShown(it) }
                    ?.let { SemanticsNodeHelper.getWindowBounds(it) }
                if (bounds == null) {
                    // Dismisses on the first tick after a shown element vanishes; while the host
                    // reference is empty, it dismisses on every tick.
                    if (tracked.bounds != null || host == null) {
                        tracked.bounds = null
                        tracked.listeners.forEach { (it as OverlayTarget).onDismiss() }
                    }
                } else if (bounds != tracked.bounds) {
                    tracked.bounds = bounds
                    val frame = RectF(bounds.left, bounds.top, bounds.right, bounds.bottom)
                    val desc = ElemDescriptor(frame, tracked.owner.compElemDesc)
                    tracked.listeners.forEach { (it as OverlayTarget).updateLayout(desc) }
                }
            }
            for ((key, track) in segmentTracks) {
                val host = track.ref.get() as? View
                val node = host?.takeIf { it.isAttachedToWindow }
                    ?.let { ComposeFinder.findComposeView(it, track.owner, false) }
                val visible = host != null && node != null && ComposeFinder.isVisible(host, node)
                // Bounds are kept only for visible tracks, so a tap on a hidden element is not
                // reported.
                val bounds = if (visible) node?.let { SemanticsNodeHelper.getWindowBounds(it) } else null
                if (bounds != null) {
                    segmentBounds[key] = RectF(bounds.left, bounds.top, bounds.right, bounds.bottom)
                } else {
                    segmentBounds.remove(key)
                }
                // A new key has no stored state, so its first tick always reports, even false;
                // after that, only flips are reported.
                if (segmentStates[key] != visible) {
                    segmentStates[key] = visible
                    visibilityCallback.invoke(key, visible)
                }
            }
        } catch (t: Throwable) {
            // A failure ends this tick only; the runnable still reschedules afterwards.
            SdkLogger.error("Compose tracker tick failed: ${t.message}")
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only finger-up counts as a tap, and returning false leaves every event to the app.
        if (event.action != MotionEvent.ACTION_UP) return false
        for ((key, bounds) in segmentBounds) {
            val host = segmentTracks[key]?.ref?.get() as? View ?: continue
            // Window bounds: the raw screen point is moved into the host's window.
            val window = IntArray(2)
            host.rootView.getLocationOnScreen(window)
            // E.g. a window placed at screen 0,80 and a raw tap at 50,300 tests the point 50,220
            // against the window bounds.
            if (bounds.contains(event.rawX - window[0], event.rawY - window[1])) {
                clickCallback.invoke(key)
            }
        }
        return false
    }

    override fun onWindowFocusChanged(activity: Activity?, hasWindowFocus: Boolean) {}

    companion object {
        const val TICK_MS = 300L
    }
}
