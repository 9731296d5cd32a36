/*
 * Keeps one global-layout listener on the most recently started activity's decor view and asks the
 * shared mapper to map that activity again on every layout pass. At most one decor is watched at a
 * time: attaching first drops any earlier listener. The decor is held weakly, so a destroyed
 * activity's views are not kept alive here. onActivityEnding detaches only if the ending activity
 * owns the watched decor.
 */
package app.inspector

import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Watches the started activity's decor view: after a layout change the tracker's mapper maps the
 * activity's views again, so views added later get the touch listener as well.
 */
class DecorLayoutWatcher(private val tracker: ActivityTracker) {
    val decorObserver = DecorObserver()

    fun onActivityStarting(activity: Activity) {
        decorObserver.attach(activity) {
            // Checked on each layout pass, so disabling the tracker stops remapping without
            // removing the listener.
            if (tracker.enabled) tracker.components.mapper.watcher.postMapActivity(activity, false)
        }
    }

    fun onActivityEnding(activity: Activity) {
        decorObserver.detach(activity)
    }

    class DecorObserver {
        val listeners = CopyOnWriteArrayList<WindowEventListener>()
        private var decorRef: WeakReference<View>? = null
        private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

        fun register(listener: WindowEventListener) {
            // addIfAbsent ignores a listener that is already registered.
            listeners.addIfAbsent(listener)
        }

        fun attach(activity: Activity, onLayout: () -> Unit) {
            // Clears the previous decor's listener first, so a new activity never leaves a second
            // listener behind.
            detach(null)
            // If the decor has not been created yet, nothing is attached and no retry is made.
            val decor = activity.window?.peekDecorView() ?: return
            val listener = ViewTreeObserver.OnGlobalLayoutListener { onLayout() }
            decor.viewTreeObserver.addOnGlobalLayoutListener(listener)
            decorRef = WeakReference(decor)
            layoutListener = listener
        }

        /** Detaches from the given activity's decor, or from any decor when null. */
        fun detach(activity: Activity?) {
            val decor = decorRef?.get()
            val listener = layoutListener
            // An older activity ending after a newer one started does not match the watched decor,
            // so the newer activity's listener stays.
            if (decor != null && listener != null &&
                (activity == null || activity.window?.peekDecorView() === decor)
            ) {
                decor.viewTreeObserver.removeOnGlobalLayoutListener(listener)
                decorRef = null
                layoutListener = null
            }
        }
    }
}
