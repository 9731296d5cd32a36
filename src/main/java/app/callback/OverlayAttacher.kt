/*
 * Keeps the presenter's overlay layout attached to whichever activity is current, from the time a
 * show is scheduled until an action is dispatched. scheduleShow registers for screen-change and
 * window-focus broadcasts. Each broadcast posts a re-attach to the main thread. dispatchAction
 * sets a flag and unregisters, which ends re-attachment. A full-screen activity gets the layout
 * inside an overlay host from OverlayHelper; any other activity gets it added straight to its root
 * view. The shared state is the flag plus the inherited overlayLayout and overlayHost.
 */
package app.callback

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import app.action3.ItemAction
import app.inspector.AppInspector
import app.logging.SdkLogger
import app.broadcast.BroadcastListener
import app.broadcast.BroadcastManager
import app.model3.Experience
import app.survey.VisualDeployable
import app.util2.getActivityRootView
import synotor.core.ErrorFormatter

/**
 * An overlay presenter that re-attaches its overlay layout on screen change.
 *
 * While shown, it listens for screen changes and window focus changes via
 * [BroadcastManager] and re-attaches the overlay layout to the current activity,
 * either through an overlay host in full screen or directly on the activity's root view.
 */
class OverlayAttacher(
    experience: Experience,
    listener: OverlayListener?,
    callback: PromotionCallback?,
) : OverlayPresenter(experience, listener, callback), BroadcastListener {

    /**
     * Checked both before posting and again inside the posted block, since an action can arrive
     * between the two.
     */
    private var actionDispatched = false

    override fun dispatchAction(action: ItemAction, success: Boolean) {
        // Set before calling super and unregistering, so an attach already posted to the main
        // looper returns early when it runs.
        actionDispatched = true
        super.dispatchAction(action, success)
        BroadcastManager.unregister(this)
    }

    override fun scheduleShow() {
        super.scheduleShow()
        // Reset after super.scheduleShow so that a show scheduled again can re-attach after an
        // earlier action.
        actionDispatched = false
        BroadcastManager.register(
            this,
            "synotor.sdk.SCREEN_CHANGED",
            "synotor.sdk.BUS_KEY_WINDOW_FOCUS_CHANGED"
        )
    }

    private fun ensureAttached() {
        if (actionDispatched) return
        if (config !is VisualDeployable) return

        val currentActivity = AppInspector.getInstance().findCurrentActivity() ?: return
        val layout = overlayLayout ?: return

        // Posted to the main looper so that the view changes run on the main thread, whichever
        // thread delivers the broadcast.
        Handler(Looper.getMainLooper()).post {
            attachIfNeeded(this, layout, currentActivity)
        }
    }

    // -------------------------------------------------------------------------
    // BroadcastListener
    // -------------------------------------------------------------------------

    override fun onBroadcast(name: String, extras: Bundle?) {
        if(name != "synotor.sdk.SCREEN_CHANGED" && name != "synotor.sdk.BUS_KEY_WINDOW_FOCUS_CHANGED") return
        ensureAttached()
    }

    companion object {
        fun attachIfNeeded(
            attacher: OverlayAttacher,
            layout: FrameLayout,
            activity: Activity
        ) {
            // The layout captured when posting is compared by identity with the current one, so a
            // post made for a replaced layout does nothing.
            if(attacher.actionDispatched || attacher.overlayLayout !== layout) return

            try {
                if (OverlayHelper.isFullScreen(activity)) {
                    attacher.attachToActivity(activity, layout)
                } else {
                    attacher.attachToDecorView(activity, layout)
                }
            } catch (e: Exception) {
                SdkLogger.error(ErrorFormatter.formatMessage(e, StringBuilder("ensureAttached failed: ")))
            }
        }
    }

    private fun attachToDecorView(activity: Activity, layout: FrameLayout) {
        activity.getActivityRootView()?.let { decorView->
            overlayHost?.let {
                (layout.parent as? ViewGroup)?.removeView(layout)
                it.dismiss()
                overlayHost = null
            }
            if (layout.parent != decorView) {
                (layout.parent as? ViewGroup)?.removeView(layout)
                // This is still non-null when the old parent was not a ViewGroup, and then the add
                // is skipped, because addView throws for a view that already has a parent.
                if (layout.parent == null) {
                    (decorView as? ViewGroup)?.let {
                        it.addView(layout)
                        // Raised after adding so that frontView stays above the newly added
                        // overlay layout.
                        OverlayViews.frontView?.bringToFront()
                    }
                }
            }
        }
    }

    private fun attachToActivity(activity: Activity, layout: FrameLayout) {
        // Nothing to do when the host's dialog is showing and its container is this activity's
        // content group.
        if (overlayHost?.let {
                it.dialog?.isShowing == true && it.container === OverlayHelper.findContentGroup(
                    activity
                )
            } == true) {
            return
        }
        overlayHost?.let {
            it.dismiss()
            overlayHost = null
        }
        (layout.parent as? ViewGroup)?.removeView(layout)
        // A non-focusable overlay. When none can be created, the layout falls back to the
        // activity's root view.
        val overlay = OverlayHelper.createOverlay(activity, layout, focusable = false, null)
        if (overlay != null) {
            overlayHost = overlay
            overlay.show()
            return
        }
        (activity.getActivityRootView() as? ViewGroup)?.let { root ->
            if (layout.parent == null) {
                root.addView(layout)
                OverlayViews.frontView?.bringToFront()
            }
        }
    }
}
