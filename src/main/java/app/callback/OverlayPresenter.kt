/*
 * Shows one experience as an overlay. scheduleShow posts show to the main looper. show builds the
 * view through PromotionViewFactory, wraps it in createOverlayLayout's layout and attaches it to
 * the activity root or a dialog host. contentView, overlayLayout and overlayHost hold the shown
 * state, and show only runs while they are empty. dispatchAction clears them, takes the views down
 * on the main thread and tells ItemInfoNotifier when the user closed it. OverlayViews.frontView is
 * shared across presenters to keep non-launcher overlays above the launcher.
 */
package app.callback

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.action3.ItemAction
import app.logging.SdkLogger
import app.model3.Experience
import app.overlay.AnimatedOverlayView
import app.overlay2.ViewTreeCleaner
import app.synotor.info.ItemInfoNotifier
import app.util2.ActivityUtils
import app.util2.getActivityRootView

/**
 * Shows one item (launcher, shoutout, survey or flow step) as an overlay over the current
 * activity and closes it again.
 *
 * The view is built by [PromotionViewFactory], wrapped in the layout of [createOverlayLayout] and
 * attached to the activity root, or to a dialog host when a full-screen dialog is in front.
 * Widget actions marked closeAfterAction close the overlay before they reach [callback].
 */
open class OverlayPresenter(
    @JvmField val experience: Experience,
    @JvmField val listener: OverlayListener?,
    @JvmField val callback: PromotionCallback?,
) {
    /**
     * The same object as the experience field.
     */
    val config: Experience
        get() = experience

    @JvmField
    var contentView: AnimatedOverlayView? = null

    @JvmField
    var overlayLayout: FrameLayout? = null

    @JvmField
    var overlayHost: TooltipController? = null

    /**
     * The main looper runs show and the view teardown. showTask is one instance so that
     * removeCallbacks can cancel a show still pending.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val showTask = Runnable { show() }

    // Actions of the widgets pass here first: the overlay closes before the callback runs.
    private val actionCallback = PromotionCallback { action ->
        if (action != null && action.closeAfterAction) {
            closeOverlay(action)
        }
        callback?.onResult(action)
    }

    /**
     * Builds and attaches the overlay on the main thread.
     */
    open fun scheduleShow() {
        // Removing first means several scheduleShow calls before the looper runs still build just
        // one overlay.
        mainHandler.removeCallbacks(showTask)
        mainHandler.post(showTask)
    }

    private fun show() {
        // An overlay already shown blocks a second one from the same presenter.
        if (contentView != null) return
        // With no current activity nothing is shown, and nothing retries later.
        val activity = ActivityUtils.getCurrentActivity() ?: return
        val view = PromotionViewFactory.createPromotionView(experience, actionCallback, listener, false)
        if (view == null) {
            SdkLogger.error("$TAG: no view for item ${experience.experienceId}")
            return
        }
        val params = view.params
        // The layout is the view's width plus both side margins, and its height plus the top
        // margin. A 300×200 view with margins 16, 16 and top 24 gives a 332×224 layout.
        val layout = createOverlayLayout(
            view.context,
            view,
            params.width + params.leftMargin + params.rightMargin,
            params.height + params.topMargin,
        )
        layout.addView(view)
        // The fields are set before attaching, so a close arriving after this point finds the
        // overlay to remove.
        contentView = view
        overlayLayout = layout
        try {
            // An attach failure is only logged. The fields stay set, so a later close still clears
            // and removes them.
            attach(activity, layout)
        } catch (e: Exception) {
            SdkLogger.error("$TAG: failed to attach overlay: ${e.message}")
        }
        // Overlays other than the launcher stay above it when it is re-attached.
        if (experience.getKind() != 2) {
            OverlayViews.frontView = layout
        }
        listener?.onShown()
    }

    /**
     * The layout that holds the widget view; subclasses may put a scrim behind it.
     */
    open fun createOverlayLayout(ctx: Context, widget: View, w: Int, h: Int): FrameLayout {
        val layout = FrameLayout(ctx)
        layout.layoutParams = ViewGroup.LayoutParams(w, h)
        layout.tag = "SYNOTOR_VIEW"
        return layout
    }

    private fun attach(activity: Activity, layout: FrameLayout) {
        if (OverlayHelper.isFullScreen(activity)) {
            val host = OverlayHelper.createOverlay(activity, layout, false, null)
            if (host != null) {
                overlayHost = host
                host.show()
                return
            }
        }
        (activity.getActivityRootView() as? ViewGroup)?.addView(layout)
        // show sets frontView only after attach returns, so this raises the overlay that was in
        // front before, above the layout just added, such as a re-attached launcher.
        OverlayViews.frontView?.bringToFront()
    }

    /**
     * Closes the overlay. [keepState] closes it at once, without telling the host, because it is
     * shown again right after (configuration change).
     */
    @JvmOverloads
    fun closeOverlay(action: ItemAction? = null, keepState: Boolean = false) {
        // A null action becomes ItemAction.destroyAction. keepState = true makes it a non-user
        // close: immediate, and not reported to ItemInfoNotifier.
        dispatchAction(action ?: ItemAction.destroyAction, !keepState)
    }

    /**
     * Removes the overlay: animated and reported to the host when [userInitiated], at once
     * otherwise. Does nothing when nothing is shown.
     */
    open fun dispatchAction(action: ItemAction, userInitiated: Boolean) {
        // A close that comes before the posted show ran still cancels it, then returns below
        // because nothing is shown yet.
        mainHandler.removeCallbacks(showTask)
        val view = contentView ?: return
        val layout = overlayLayout
        val host = overlayHost
        // The fields are cleared before any view work. A second close returns at the check above,
        // and a new scheduleShow can build again at once.
        contentView = null
        overlayLayout = null
        overlayHost = null
        // frontView is cleared only when it is this overlay's layout, never another presenter's.
        if (OverlayViews.frontView === layout) {
            OverlayViews.frontView = null
        }
        // Destroys the view tree, detaches the layout and dismisses the dialog host, whichever of
        // these exist.
        val finish = {
            ViewTreeCleaner.destroyViews(view)
            (layout?.parent as? ViewGroup)?.removeView(layout)
            host?.dismiss()
        }
        // The views are touched on the main thread only, whoever closes the overlay.
        val close = {
            if (userInitiated && view.parent === layout && layout != null) {
                // The view removes itself when its exit animation ends; the layout and host follow.
                layout.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                    override fun onChildViewAdded(parent: View?, child: View?) {}

                    override fun onChildViewRemoved(parent: View?, child: View?) {
                        if (child === view) finish()
                    }
                })
                view.dismiss()
            } else {
                view.dismiss()
                view.removeFromParent()
                finish()
            }
        }
        // Off the main thread the teardown is posted, so it runs later than this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) close() else mainHandler.post { close() }
        // The dismissal is reported at once, before any exit animation ends or any posted teardown
        // runs.
        if (userInitiated) {
            ItemInfoNotifier.notifyDismissed(experience, action)
        }
    }

    private companion object {
        const val TAG = "WMOverlayPresenter"
    }
}
