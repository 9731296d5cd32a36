/*
 * The three callbacks the overlay forwards; OverlayController implements and relays them.
 */
package app.inspector

import android.view.MotionEvent

/**
 * Window events the touch overlay hands on: every touch, the back key and focus changes.
 */
interface WindowEventListener {
    fun dispatchTouchEvent(event: MotionEvent)

    /** True when the back key was consumed. */
    fun onBackPressed(): Boolean

    fun onWindowFocusChanged(hasWindowFocus: Boolean)
}
