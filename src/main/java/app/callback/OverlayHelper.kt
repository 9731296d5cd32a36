package app.callback

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.inspector.AppInspector
import app.ime.WindowViewTracker
import app.util2.PopupRoots

/**
 * Locates a window root, outside the activity's own decor view, that can host an overlay.
 */
object OverlayHelper {
    /**
     * Creates a TooltipController to host a custom widget overlay.
     */
    @JvmStatic
    fun createOverlay(
        context: Context,
        contentView: View,
        focusable: Boolean,
        onClose: (() -> Unit)?,
    ): TooltipController? {
        // A non-activity context falls back to the current activity. With no activity there is no
        // overlay.
        val activity = context as? Activity ?: AppInspector.getInstance().findCurrentActivity() ?: return null
        val parentView = findContentGroup(activity) ?: return null
        
        return TooltipController(activity, contentView, null, parentView, focusable, onClose)
    }

    /**
     * Determines if the host window root found for the context fills the whole screen.
     */
    @JvmStatic
    fun isFullScreen(context: Context): Boolean {
        val activity = context as? Activity ?: AppInspector.getInstance().findCurrentActivity() ?: return false
        val contentGroup = findContentGroup(activity) ?: return false
        // Only a root that carries window layout params can count as full screen.
        val params = contentGroup.layoutParams as? WindowManager.LayoutParams ?: return false
        // Full screen when the host window is MATCH_PARENT in both dimensions
        return params.width == ViewGroup.LayoutParams.MATCH_PARENT &&
               params.height == ViewGroup.LayoutParams.MATCH_PARENT
    }

    /**
     * Checks if a valid host window root exists.
     */
    @JvmStatic
    fun hasHost(context: Context): Boolean {
        val activity = context as? Activity ?: AppInspector.getInstance().findCurrentActivity() ?: return false
        return findContentGroup(activity) != null
    }

    /**
     * Finds the best ViewGroup to attach the tooltip overlay to.
     */
    @JvmStatic
    fun findContentGroup(activity: Activity): ViewGroup? {
        // While the tracker reports any attached view, no host is offered at all.
        if (WindowViewTracker.isAnyViewAttached()) return null

        // An active popup root that is a ViewGroup is used even when the activity has focus.
        val targetRoot = PopupRoots.findActivePopupView()
        (targetRoot as? ViewGroup)?.let { return it }

        // With no popup and the activity holding focus, there is no host. The search below runs
        // only while another window has focus.
        if (activity.hasWindowFocus()) return null
        
        // Otherwise search the other root views, newest first, skipping the activity's
        // own decor view, our own overlay views and base application windows
        val ignoredRoot = activity.window?.peekDecorView()
        val roots = PopupRoots.getAllRootViews().asReversed()
        
        return roots.firstNotNullOfOrNull { root ->
            if (root === ignoredRoot) return@firstNotNullOfOrNull null
            if (root.tag == "SYNOTOR_VIEW") return@firstNotNullOfOrNull null
            // Also skips roots whose first child carries the marker tag.
            if (root is ViewGroup && root.childCount > 0 && root.getChildAt(0)?.tag == "SYNOTOR_VIEW") return@firstNotNullOfOrNull null

            val params = root.layoutParams as? WindowManager.LayoutParams
            // A root without window params is not treated as a base application window, so it can
            // still be chosen.
            val isBaseApplication = params != null && params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION
            
            val isGroup = root is ViewGroup
            // Roots that are not ViewGroups cannot host the overlay and are skipped.
            if (!isBaseApplication && isGroup) root as ViewGroup else null
        }
    }
}
