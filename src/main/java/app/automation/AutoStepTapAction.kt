/*
 * Taps the UI element named by an automation step and reports the outcome on the task handle.
 * execute sends web descriptions to runOnElement and native ones to onNativeElementFound, which
 * resolves the view, takes its on-screen centre and calls tapAndSucceed. performTap moves the work
 * to the main thread, where performTapWithAnimation starts a 300-pixel pulse at the point and then
 * dispatches the tap at once. The tap tries an accessibility click, then a clickable ancestor,
 * then synthetic touch events. The pulse is drawn in a transparent, non-touchable dialog when an
 * overlay view exists, otherwise inside the root view, and the onDone callback handed along with
 * it is the success path.
 */
package app.automation

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import app.action2.AutoStepAction
import synotor.core.ErrorFormatter
import app.element2.ElementTracker
import app.elementdesc.ElementDescription
import app.flow.BaseUiElement
import app.inspector.AppInspector
import app.logging.AppLogger
import app.scheduler.TaskHandle
import app.util2.PopupRoots
import ui.PulseView
import java.util.Objects

class AutoStepTapAction : ActionExecutor() {

    override fun getDelayMillis(): Long = 500L

    /**
     * Every branch either sets a result on handle or passes handle onward. When no element can be
     * tapped, the result is isReady(step) rather than false. Any exception, including a failed
     * cast, lands in the catch.
     */
    override fun execute(element: BaseUiElement, handle: TaskHandle) {
        try {
            val autoStepAction = element as AutoStepAction

            val elementDescription = autoStepAction.elementModel
            if (elementDescription == null) {
                handle.setResult(isReady(autoStepAction))
                return
            }

            // A web description takes precedence over the native path, and TapOnElementAction
            // carries handle so the web path reports its own result.
            val webElementDesc = elementDescription.webElemDesc
            if (webElementDesc != null) {
                runOnElement(autoStepAction, TapOnElementAction(this, autoStepAction, handle))
                return
            }

            onNativeElementFound(autoStepAction, elementDescription, handle)
        } catch (e2: Exception) {
            AppLogger.e(ErrorFormatter.formatMessage(e2, StringBuilder("WMAutoStepAction.doAction failed: ")))
            // A safe cast is used because the failure may have been the cast itself; an element
            // that is not a step gives false.
            val ae = element as? AutoStepAction
            handle.setResult(ae?.let { isReady(it) } ?: false)
        }
    }

    override fun getPriority(): Int = 40

    override fun reset() {}

    fun onNativeElementFound(autoStepAction: AutoStepAction, elem: ElementDescription, handle: TaskHandle) {
        // The auto-scroll flag comes from the step's first UI element and defaults to true when
        // the list is empty or that value is null.
        val resolved = resolveElement(elem, (autoStepAction.uiElements.firstOrNull())?.autoScrollToElement ?: true)
        try {
            // A missing or invisible element is treated like an absent one and reported through
            // isReady instead of as a failure.
            if (resolved == null || !resolved.isVisible) {
                handle.setResult(isReady(autoStepAction))
                return
            }

            val targetView = resolved.viewRef.get() as View?
            if (targetView == null || !targetView.isShown()) {
                handle.setResult(isReady(autoStepAction))
                return
            }

            // The tap point is the view centre in screen coordinates: a 200-pixel-wide view at
            // screen x 40 gives x = 140.
            val location = IntArray(2)
            targetView.getLocationOnScreen(location)
            tapAndSucceed(
                targetView,
                targetView.getWidth() / 2f + location[0],
                targetView.getHeight() / 2f + location[1],
                handle
            )
        } catch (e2: Exception) {
            AppLogger.e(ErrorFormatter.formatMessage(e2, StringBuilder("WMAutoStepAction.onNativeElementFound failed: ")))
            handle.setResult(isReady(autoStepAction))
        }
    }

    fun tapAndSucceed(targetView: View, x: Float, y: Float, handle: TaskHandle) {
        try {
            // Success is reported only through the onDone callback of performTap; this catch
            // covers failures that happen before the tap is scheduled.
            performTap(targetView, x, y) { onActionSucceed(handle) }
        } catch (e2: Exception) {
            AppLogger.e(ErrorFormatter.formatMessage(e2, StringBuilder("WMAutoStepAction.tapAndSucceed failed: ")))
            handle.setResult(false)
        }
    }

    fun performTap(view: View, x: Float, y: Float, onDone: (() -> Unit)?) {
        // Views and animations must be touched on the main thread, so calls from other threads are
        // posted to the view's queue, where postTapWithAnimation still runs onDone if the work
        // fails.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            performTapWithAnimation(view, x, y, onDone)
        } else {
            view.post { postTapWithAnimation(this, view, x, y, onDone) }
        }
    }

    fun performTapWithAnimation(view: View, x: Float, y: Float, onDone: (() -> Unit)?) {
        try {
            val rootView = view.getRootView()
            // Animation and tap are independent: the tap is dispatched right after the animation
            // starts, not after it ends, and a failure in one does not stop the other.
            showTapAnimation(rootView, x, y) { onDone?.invoke() }
        } catch (e2: Exception) {
            AppLogger.e(ErrorFormatter.formatMessage(e2, StringBuilder("WMAutoStepAction.showTapAnimation failed: ")))
            // Running onDone here keeps the step from waiting forever when no animation can be
            // shown.
            onDone?.invoke()
        }
        try {
            dispatchTap(view, x, y)
        } catch (e2: Exception) {
            AppLogger.e(ErrorFormatter.formatMessage(e2, StringBuilder("WMAutoStepAction.dispatchTap failed: ")))
        }
    }

    fun dispatchTap(view: View, x: Float, y: Float) {
        // Views the tracker can handle skip the accessibility and click attempts and get touch
        // events sent to the view itself.
        val isHybrid = try {
            (lazyEngine.value as ElementTracker).canHandle(view)
        } catch (e2: Exception) {
            AppLogger.e(ErrorFormatter.formatMessage(e2, StringBuilder("WMAutoStepAction.isViewIsHybrid failed: ")))
            false
        }
        if (!isHybrid) {
            try {
                // First choice is an accessibility click on the view; if it succeeds, the tap is
                // done.
                if (view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null)) return
                // Look at most five levels up for a clickable ancestor.
                var accessibleView: View? = view
                var depth = 0
                // Climbing stops at the first clickable view, at the top of the hierarchy, or
                // after five parents; a clickable view itself leaves depth at 0.
                while (accessibleView != null && depth < 5 && !accessibleView.isClickable) {
                    val parent = accessibleView.parent
                    accessibleView = if (parent is View) parent else null
                    depth++
                }
                // Reaching depth 5 discards the view reached, so only the view and its first four
                // ancestors can be clicked this way.
                if (depth >= 5) accessibleView = null
                if (accessibleView?.performClick() == true) return
            } catch (e2: Exception) {
                AppLogger.e(ErrorFormatter.formatMessage(e2, StringBuilder("WMAutoStepAction.activateView failed: ")))
            }
        }
        // Fallback is a synthetic touch, with screen coordinates made local to the receiving view:
        // a tap at screen y 900 on a root whose top is at 60 arrives at y 840.
        val rootView: View
        val localX: Float
        val localY: Float
        if (isHybrid) {
            val loc = IntArray(2)
            view.getLocationOnScreen(loc)
            rootView = view
            localX = x - loc[0]
            localY = y - loc[1]
        } else {
            rootView = view.getRootView()
            val loc = IntArray(2)
            rootView.getLocationOnScreen(loc)
            localX = x - loc[0]
            localY = y - loc[1]
        }
        // Down and up share one downTime, with the up 100 ms later, so the pair reads as one short
        // tap. dispatchTouchEvent handles both synchronously before they are recycled.
        val downTime = SystemClock.uptimeMillis()
        var down: MotionEvent? = null
        var up: MotionEvent? = null
        try {
            down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, localX, localY, 0).apply { setSource(InputDevice.SOURCE_TOUCHSCREEN) }
            val upEvent = MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_UP, localX, localY, 0).apply { setSource(InputDevice.SOURCE_TOUCHSCREEN) }
            up = upEvent
            rootView.dispatchTouchEvent(down)
            rootView.dispatchTouchEvent(upEvent)
        } finally {
            // Each event is recycled in its own try, so a failure on one still frees the other;
            // null means obtain failed before that event existed.
            try {
                down?.recycle()
            } catch (e2: Exception) {
                AppLogger.e(ErrorFormatter.formatMessage(e2, StringBuilder("WMAutoStepAction.recycle downEvent failed: ")))
            }
            try {
                up?.recycle()
            } catch (e2: Exception) {
                AppLogger.e(ErrorFormatter.formatMessage(e2, StringBuilder("WMAutoStepAction.recycle upEvent failed: ")))
            }
        }
    }

    companion object {
        fun showTapAnimation(view: View, x: Float, y: Float, onDone: (() -> Unit)?) {
            try {
                // AppInspector is created lazily with double-checked locking so concurrent callers
                // share one instance.
                var inspector = AppInspector.instance
                if (inspector == null) {
                    synchronized(AppInspector.lock) {
                        inspector = AppInspector.instance
                        if (inspector == null) {
                            inspector = AppInspector()
                            AppInspector.instance = inspector
                        }
                    }
                }
                val dialogCtx = inspector!!.findCurrentActivity()
                // The dialog path needs both a current activity and an existing overlay view. The
                // in-view path needs the root to be a ViewGroup; otherwise onDone runs with no
                // animation.
                if (dialogCtx != null && PopupRoots.findOverlayView() != null) {
                    showTapAnimationInDialog(dialogCtx, x, y, onDone)
                } else {
                    val viewGroup = (view as? ViewGroup) ?: run {
                        onDone?.invoke()
                        return
                    }
                    showTapAnimationInView(viewGroup, x, y, onDone)
                }
            } catch (e2: Exception) {
                AppLogger.e(ErrorFormatter.formatMessage(e2, StringBuilder("WMAutoStepAction.showTapAnimation failed: ")))
                if (onDone != null) onDone()
            }
        }

        fun showTapAnimationInDialog(activity: Activity, x: Float, y: Float, onDone: (() -> Unit)?) {
            val rippleView = PulseView(activity).also {
                it.setClickable(false)
                it.setFocusable(false)
            }

            // The pulse is a 300-pixel square centred on the tap point: x 500 gives a left margin
            // of 350.
            val sizePx = 300
            val half = sizePx / 2

            val overlayRoot = FrameLayout(activity).apply {
                tag = "SYNOTOR_VIEW"
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                isClickable = false
                isFocusable = false
                val rippleParams = FrameLayout.LayoutParams(sizePx, sizePx).apply {
                    leftMargin = (x - half).toInt()
                    topMargin = (y - half).toInt()
                }
                addView(rippleView, rippleParams)
            }

            // A translucent theme with no dimming, plus the not-focusable and not-touchable flags,
            // makes the overlay draw only, so touches pass through to the window below.
            val themeId = android.R.style.Theme_Translucent_NoTitleBar
            val dialog = Dialog(activity, themeId).apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setContentView(overlayRoot)
                window?.let { win ->
                    win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    win.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    win.addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    win.addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    win.decorView.tag = "SYNOTOR_VIEW"
                    win.setAttributes(win.attributes.apply {
                        // The window is pinned to the top-left corner at full size, so the
                        // margins, which were computed from screen coordinates, are measured from
                        // that corner.
                        gravity = Gravity.TOP or Gravity.START
                        this.x = 0
                        this.y = 0
                        width = android.view.WindowManager.LayoutParams.MATCH_PARENT
                        height = android.view.WindowManager.LayoutParams.MATCH_PARENT
                    })
                }
            }

            try {
                dialog.show()
            } catch (e2: Exception) {
                // If the dialog cannot be shown, onDone still runs so the step completes without
                // an animation.
                AppLogger.e(ErrorFormatter.formatMessage(e2, StringBuilder("WMAutoStepAction.overlay dialog.show failed: ")))
                onDone?.invoke()
                return
            }

            try {
                // The pulse grows over 700 ms. OverlayDismissListener receives the dialog and
                // onDone.
                ValueAnimator.ofFloat(0.0f, 1.0f).apply {
                    duration = 700
                    interpolator = AccelerateDecelerateInterpolator()
                    addUpdateListener { animator ->
                        rippleView.setProgress(animator.animatedValue as Float)
                    }
                    addListener(OverlayDismissListener(dialog, onDone))
                    start()
                }
            } catch (e2: Exception) {
                AppLogger.e(ErrorFormatter.formatMessage(e2, StringBuilder("WMAutoStepAction.overlay animator failed: ")))
                try {
                    // Dismiss errors are ignored so that onDone is still reached.
                    dialog.dismiss()
                } catch (_: Exception) {
                }
                if (onDone != null) onDone()
            }
        }

        fun showTapAnimationInView(view: ViewGroup, x: Float, y: Float, onDone: (() -> Unit)?) {
            try {
                val rippleView = PulseView(Objects.requireNonNull(view.getContext())).also {
                    it.setClickable(false)
                    it.setFocusable(false)
                }

                val screenLocation = IntArray(2)
                // Margins are relative to this view, so its screen position is subtracted: a tap
                // at screen x 500 in a view at x 100 gives 500 - 100 - 150 = 250.
                view.getLocationOnScreen(screenLocation)
                val sizePx = 300
                view.addView(rippleView, FrameLayout.LayoutParams(sizePx, sizePx).apply {
                    leftMargin = (x - screenLocation[0] - sizePx / 2.0f).toInt()
                    topMargin = (y - screenLocation[1] - sizePx / 2.0f).toInt()
                })

                ValueAnimator.ofFloat(0.0f, 1.0f).apply {
                    duration = 700
                    interpolator = AccelerateDecelerateInterpolator()
                    addUpdateListener { animator ->
                        rippleView.setProgress(animator.animatedValue as Float)
                    }
                    // TapIndicatorRemoveListener receives the parent, the pulse view and onDone.
                    addListener(TapIndicatorRemoveListener(view, rippleView, onDone))
                    start()
                }
            } catch (e2: Exception) {
                AppLogger.e(ErrorFormatter.formatMessage(e2, StringBuilder("WMAutoStepAction.showTapAnimationInView failed: ")))
                if (onDone != null) onDone()
            }
        }

        /**
         * Reports a null result to mark the step as done. Failures are only logged because the tap
         * has already been dispatched.
         */
        fun onActionSucceed(stepContext: StepContext) {
            try {
                stepContext.reportResult(null)
            } catch (e2: Exception) {
                AppLogger.e(ErrorFormatter.formatMessage(e2, StringBuilder("WMAutoStepAction.onActionSucceed failed: ")))
            }
        }

        /**
         * This is the body posted through view.post. onDone runs on failure so the step still
         * finishes.
         */
        fun postTapWithAnimation(action: AutoStepTapAction, view: View, x: Float, y: Float, onDone: (() -> Unit)?) {
            try {
                action.performTapWithAnimation(view, x, y, onDone)
            } catch (e2: Exception) {
                AppLogger.e(ErrorFormatter.formatMessage(e2, StringBuilder("WMAutoStepAction.performTapWithAnimation posted failed: ")))
                onDone?.invoke()
            }
        }
    }
}
