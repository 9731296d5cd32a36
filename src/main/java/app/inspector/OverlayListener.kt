/*
 * Bridges window events to shared observers. Construction builds a layout watcher, an overlay
 * controller and a mapper handle, then registers this listener with the watcher's decor observer.
 * Touches and focus changes fan out to every observer in TouchObserverRegistry, and back presses
 * report a screen transition.
 */
package app.inspector

import android.app.Activity
import android.view.MotionEvent
import app.broadcast.BroadcastManager
import app.logging.SdkLogger

class OverlayListener(tracker: ActivityTracker) : WindowEventListener {
    val settings: DecorLayoutWatcher = DecorLayoutWatcher(tracker)

    val overlay: OverlayController = OverlayController(this)

    val mapper: ViewsMapperHandle = ViewsMapperHandle(this)

    /**
     * Runs after the property initializers above, so settings already exists when register reads
     * it.
     */
    init {
        register()
    }

    private fun register() {
        settings.decorObserver.register(this)
    }

    override fun dispatchTouchEvent(event: MotionEvent) {
        val registry = TouchObserverRegistry.instance
        try {
            // The timestamp is set before the fan-out, and an exception from one observer skips
            // the rest and is only logged.
            TouchObserverRegistry.lastTouchTime = System.currentTimeMillis()
            for (observer in registry.observers()) {
                observer.onTouchEvent(event)
            }
        } catch (e: Exception) {
            SdkLogger.error(e.message)
        }
    }

    override fun onBackPressed(): Boolean {
        AppInspector.getInstance().sendScreenTransition()
        return false
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        val activity: Activity? = AppInspector.getInstance().activityRef.get()
        val registry = TouchObserverRegistry.instance
        try {
            for (observer in registry.observers()) {
                observer.onWindowFocusChanged(activity, hasWindowFocus)
            }
        } catch (e: Exception) {
            SdkLogger.error(e.message)
        }
        BroadcastManager.dispatchPending("synotor.sdk.BUS_KEY_WINDOW_FOCUS_CHANGED")
    }
}
