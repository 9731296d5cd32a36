/*
 * An invisible full-size view that receives touches itself, reports each one to its controller,
 * then replays the gesture onto the topmost visible sibling beneath it. ACTION_DOWN picks that
 * sibling and keeps a weak reference to it. Later events in the gesture go only to that sibling,
 * translated into its coordinates. Focus changes and back key-ups are passed to the controller
 * too.
 */
package app.inspector

import android.app.Activity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.logging.SdkLogger
import app.tracking.InteractionTracker
import sdk.core.formatMessage
import java.lang.ref.WeakReference

@Suppress("ViewConstructor")
class TouchOverlayView(activity: Activity, controller: OverlayController) :
    View(activity) {

    /**
     * Weak, so a captured view that leaves the hierarchy can still be collected; it is cleared on
     * every ACTION_DOWN.
     */
    private var hitView: WeakReference<View>? = null
    private val dispatcher: WindowEventListener = controller

    init {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        isClickable = false
        isFocusableInTouchMode = false
        tag = "SYNOTOR_VIEW"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Every event reaches the controller first. Returning true on ACTION_DOWN is what makes
     * Android deliver the rest of the gesture to this view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return try {
            dispatcher.dispatchTouchEvent(event)

            if (event.action == MotionEvent.ACTION_DOWN) {
                InteractionTracker.onUserInteraction()
                hitView = null
                val parent = parent as? ViewGroup
                if (parent != null) {
                    // Later children draw on top, so walking down from this view finds the topmost
                    // view under it first. Siblings above it (overlays attached later) have had the
                    // event already in the parent's own dispatch.
                    for (i in parent.indexOfChild(this) - 1 downTo 0) {
                        val child = parent.getChildAt(i)
                        if (child === this || child is TouchOverlayView) continue
                        if (child.visibility != VISIBLE) continue
                        // A sibling is captured only when the touch lies inside it and it accepts
                        // the forwarded ACTION_DOWN. If none does, hitView stays null and the rest
                        // of the gesture is swallowed.
                        if (isTouchInside(child, event) && forwardTouch(child, event)) {
                            hitView = WeakReference(child)
                            break
                        }
                    }
                }
                return true
            }

            // Later events go only to the view captured on ACTION_DOWN, while it is visible and
            // the touch is inside it. Otherwise they are consumed, and an up or cancel reaches the
            // captured view as ACTION_CANCEL so its gesture state is reset.
            val target = hitView?.get()
            if (target != null && target !== this && target !is TouchOverlayView &&
                target.visibility != GONE && target.visibility != INVISIBLE && isTouchInside(
                    target,
                    event
                )
            ) {
                forwardTouch(target, event)
            } else if (target != null && (event.actionMasked == MotionEvent.ACTION_UP ||
                        event.actionMasked == MotionEvent.ACTION_CANCEL)
            ) {
                val cancel = MotionEvent.obtain(event)
                try {
                    cancel.action = MotionEvent.ACTION_CANCEL
                    forwardTouch(target, cancel)
                } finally {
                    cancel.recycle()
                }
                true
            } else {
                true
            }
        } catch (e: Exception) {
            SdkLogger.error(e.formatMessage(StringBuilder("failed to handle with onTouch event ")))
            false
        }
    }

    /**
     * Compares raw screen coordinates with the view's screen bounds, edges inclusive: a view at
     * (100, 200) sized 50 by 40 accepts raw x from 100 to 150 and raw y from 200 to 240.
     */
    private fun isTouchInside(view: View, event: MotionEvent): Boolean = try {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val rawX = event.rawX.toInt()
        val rawY = event.rawY.toInt()
        rawX in location[0]..(location[0] + view.width) &&
                rawY in location[1]..(location[1] + view.height)
    } catch (e: Exception) {
        SdkLogger.error(e.formatMessage(StringBuilder("failed to hit test touch ")))
        false
    }

    private fun forwardTouch(view: View, event: MotionEvent): Boolean {
        if (view === this || view is TouchOverlayView) return false

        // A per-thread flag blocks re-entry. If dispatching into the target leads back into
        // forwardTouch on the same thread, the nested call returns false instead of recursing.
        if (guardFlag.get() == true) return false
        guardFlag.set(true)
        return try {
            val copy = MotionEvent.obtain(event)
            try {
                val selfLoc = IntArray(2)
                val viewLoc = IntArray(2)
                getLocationOnScreen(selfLoc)
                view.getLocationOnScreen(viewLoc)
                // The event is local to this overlay, and shifting it by the difference of the
                // screen origins makes it local to the target. With the overlay at (0, 0) and the
                // target at (100, 200), a touch at (150, 250) becomes (50, 50).
                copy.offsetLocation(
                    (selfLoc[0] - viewLoc[0]).toFloat(),
                    (selfLoc[1] - viewLoc[1]).toFloat()
                )

                view.dispatchTouchEvent(copy)
            } finally {
                // The copy from obtain is recycled after dispatch, even when dispatch throws.
                copy.recycle()
            }
        } catch (e: Exception) {
            SdkLogger.error("failed to dispatch touch to view ${e.message}")
            false
        } finally {
            guardFlag.set(false)
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        dispatcher.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            requestFocus()
        }
        super.onWindowFocusChanged(hasWindowFocus)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the back key-up can be consumed, and only when the controller's onBackPressed
        // returns true; every other key takes default handling.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && dispatcher.onBackPressed()) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    companion object {
        private val guardFlag = object : ThreadLocal<Boolean>() {
            override fun initialValue(): Boolean = false
        }
    }
}
