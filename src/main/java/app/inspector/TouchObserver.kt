/*
 * Touch observer contract; onTouchEvent is required, while onWindowFocusChanged does nothing
 * unless overridden.
 */
package app.inspector

import android.app.Activity
import android.view.MotionEvent

/**
 * Receives every touch the overlay sees (step overlays, the Compose tracker).
 */
interface TouchObserver {
    fun onTouchEvent(event: MotionEvent): Boolean

    fun onWindowFocusChanged(activity: Activity?, hasWindowFocus: Boolean) {}
}
