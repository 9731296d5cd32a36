/*
 * Puts a TouchOverlayView on the current activity's decor from the main thread and forwards the
 * overlay's window events to the given listener. attach only records the activity and posts
 * attachNow; attachNow retries on a timer until the decor is attached, then moves the overlay
 * there. overlayView is the single overlay this controller owns, and is removed from its old
 * parent before a new one is added.
 */
package app.inspector

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.logging.SdkLogger
import java.lang.ref.WeakReference

/**
 * Keeps one [TouchOverlayView] on top of the current activity's decor view. Attaching retries
 * while the decor is not attached yet; window events of the overlay go to [listener].
 */
class OverlayController(private val listener: WindowEventListener) : WindowEventListener {
    val handler = Handler(Looper.getMainLooper())
    var retryCount = 0
    var activityRef: WeakReference<*>? = null
    var overlayView: View? = null
    val attachTask: Runnable = Runnable { attachNow() }
    private val detachTask = Runnable { detachNow() }

    fun attach(activity: Activity) {
        // Drops any pending attempt so only one attach chain runs, and restarts the retry count
        // for the new activity.
        handler.removeCallbacks(attachTask)
        retryCount = 0
        activityRef = WeakReference(activity)
        handler.post(attachTask)
    }

    private fun attachNow() {
        val activity = activityRef?.get() as? Activity ?: return
        // A finishing or destroyed activity ends the chain with no retry.
        if (activity.isFinishing || activity.isDestroyed) return
        val decor = activity.window?.peekDecorView() as? ViewGroup
        if (decor == null || !decor.isAttachedToWindow) {
            // The check uses the count before incrementing, so with MAX_RETRIES 10 and
            // RETRY_DELAY_MS 100 there are at most ten retries, about one second, after the first
            // try.
            if (retryCount++ < MAX_RETRIES) handler.postDelayed(attachTask, RETRY_DELAY_MS)
            return
        }
        retryCount = 0
        // Already on this decor, so no new overlay is made.
        if (overlayView?.parent === decor) return
        // Removes the overlay from a previous activity's decor before creating one for this decor.
        detachNow()
        try {
            val view = TouchOverlayView(activity, this)
            decor.addView(view)
            overlayView = view
        } catch (e: Exception) {
            // If the view cannot be created or added, the error is logged and overlayView stays
            // null.
            SdkLogger.error("failed to attach touch overlay ${e.message}")
        }
    }

    fun scheduleDetach() {
        // Posted to the main looper, so it runs after tasks already queued there.
        handler.post(detachTask)
    }

    private fun detachNow() {
        val view = overlayView ?: return
        // Cleared before removal so the field never points at a view being taken out.
        overlayView = null
        (view.parent as? ViewGroup)?.removeView(view)
    }

    override fun dispatchTouchEvent(event: MotionEvent) = listener.dispatchTouchEvent(event)

    override fun onBackPressed(): Boolean = listener.onBackPressed()

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) =
        listener.onWindowFocusChanged(hasWindowFocus)

    companion object {
        const val MAX_RETRIES = 10
        const val RETRY_DELAY_MS = 100L
    }
}
