/*
 * Finds and classifies the top-level window views of the running app and measures screen and
 * window sizes. allRootViews reads the window list from WindowManagerGlobal by reflection. It
 * keeps popup roots and large roots backed by a Window, falls back to the activity's decor view
 * when nothing qualifies, and can drop the last entry while a bottom-sheet fragment is showing.
 * findFrontmostRoot walks that list from its last entry, and the popup, overlay and content-root
 * lookups build on it, with isPopupRoot and isInDialogFragment as the shared tests. Size getters
 * return a Point of 0,0 when AppInspector reports no activity, and the touch-listener helpers
 * reach View's private listener record by reflection.
 */
package app.util2

import android.app.Activity
import android.app.FragmentManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import app.inspector.AppInspector
import app.logging.AppLogger
import java.lang.ref.WeakReference
import java.lang.reflect.Field

/**
 * Looks up android.R.id.content under the given view only when the current activity has no action
 * bar. When the activity has an action bar, or that lookup finds nothing, a ViewGroup argument is
 * returned as is. When AppInspector reports no current activity, the result is null whatever view
 * is passed.
 */
internal fun findContentRoot(view: View): ViewGroup? {
    var contentRoot: ViewGroup? = null

    val activity = AppInspector.getInstance().findCurrentActivity()
    if (activity != null) {
        if (!hasActionBar(activity)) {
            contentRoot = view.findViewById(android.R.id.content)
        }

        if (contentRoot == null && view is ViewGroup) {
            contentRoot = view
        }
    }
    return contentRoot
}

/**
 * Asks findFrontmostRoot with popups accepted and keeps the answer only if it is a popup root, so
 * a frontmost decor view or dialog root yields null.
 */
internal val activePopupView: View?
    get() {
        var popup: View? = null

        val activity = AppInspector.getInstance().findCurrentActivity() ?: return null
        val view = findFrontmostRoot(activity, true)
        if (view == null) {
            return null
        } else if (isPopupRoot(view)) {
            popup = view
        }

        return popup
    }

/**
 * Full physical display size from getRealSize, system bars included, unlike windowSize, which
 * subtracts them; stays 0,0 when there is no activity or the call throws.
 */
internal val screenSize: Point
    get() {
        val point = Point()
        try {
            val activity = AppInspector.getInstance().findCurrentActivity()
            if (activity != null) {
                val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowManager.defaultDisplay.getRealSize(point)
            }
        } catch (e: Exception) {
            AppLogger.remoteLogger.error("Can't get screen size: " + e.localizedMessage)
        }

        return point
    }

/**
 * A window that already has a decor view counts as ready. Without one, only an AppCompatActivity
 * whose lifecycle has reached at least CREATED counts; any throwable gives false.
 */
internal fun isActivityReady(activity: Activity): Boolean {
    try {
        val window = activity.window
        val decorView = window?.peekDecorView()
        return if (decorView != null) {
            true
        } else {
            activity is AppCompatActivity && activity.lifecycle.currentState.isAtLeast(
                Lifecycle.State.CREATED
            )
        }
    } catch (e: Throwable) {
        AppLogger.remoteLogger.error(e.message ?: "")
        return false
    }

}

/**
 * Matches when the root's class name, or its first child's, contains PopupDecorView or
 * PopupBackgroundView. A view tagged "SYNOTOR_VIEW" never counts, and any exception counts as not a
 * popup.
 */
internal fun isPopupRoot(view: View?): Boolean {
    if (view == null) {
        return false
    } else {
        try {
            if (view.tag == "SYNOTOR_VIEW") {
                return false
            } else {
                // javaClass.toString() gives "class " plus the full binary name, so a nested class
                // such as PopupWindow$PopupDecorView matches by substring.
                var className = view.javaClass.toString()
                if (!className.contains("PopupDecorView") && !className.contains("PopupBackgroundView")) {
                    var result = false
                    if (view is ViewGroup && view.childCount != 0) {
                        className = view.getChildAt(0).javaClass.toString()
                        result = className.contains("PopupDecorView") || className.contains("PopupBackgroundView")
                    }

                    return result
                } else {
                    return true
                }
            }
        } catch (e: Exception) {
            AppLogger.remoteLogger.error("Failed to check popup root " + e.message)
            return false
        }

    }
}

/**
 * Checks three sources in turn: androidx fragments of a FragmentActivity, platform fragments
 * reached through the back stack, then on O and later every platform fragment. A match means the
 * view is the root view of a DialogFragment's view. The activity comes from activityRef, not
 * findCurrentActivity.
 */
internal fun isInDialogFragment(view: View): Boolean {
    try {
        val activity = AppInspector.getInstance().activityRef?.get() as Activity?
        if (activity == null) {
            return false
        }

        //androidx.DialogFragment
        if (activity is FragmentActivity) {
            val fragmentManager = activity.supportFragmentManager
            val fragments = fragmentManager.fragments
            if (!fragments.isEmpty()) {
                for (f in fragments) {
                    // The null check on f.view comes first because requireView throws for a
                    // fragment with no view.
                    if (f is DialogFragment && f.view != null && view == f.requireView().rootView) {
                        return true
                    }
                }
            }
        }

        //android.DialogFragment
        val sdkManager = activity.fragmentManager ?: return false
        if (isInBackStackDialog(view, sdkManager)) {
            return true
        }

        // The platform FragmentManager only offers getFragments from O onward, hence the version
        // gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val dialogFragments = sdkManager.fragments

            if (dialogFragments != null && !dialogFragments.isEmpty()) {
                for (f in dialogFragments) {
                    if (f is android.app.DialogFragment && f.view != null && view == f.view!!.rootView) {
                        return true
                    }
                }
            }
        }
        return false
    } catch (e: Exception) {
        AppLogger.remoteLogger.error(e.message)
        return false
    }

}

/**
 * Builds the list of window roots used by every frontmost, overlay and popup lookup in this file,
 * in the order mViews holds them.
 */
internal val allRootViews: ArrayList<View>
    get() {
        var finalViews: List<View>? = null
        val finalViewsList = ArrayList<View>()
        try {
            val wmg = Class.forName("android.view.WindowManagerGlobal")
            val getInstance = wmg.getMethod("getInstance")
            val inst = getInstance.invoke(null)
            finalViews = getWindowViews(wmg, inst)
        } catch (e: Exception) {
            AppLogger.remoteLogger.error(e.toString())
        }

        if (finalViews != null) {
            // Non-popup roots must beat 20% of the window in width or height. For a 1080x2160
            // window the limits are 216 and 432 (integer division), so a 300x200 root passes on
            // width alone.
            val size = windowSize
            val minWidth = size.x * 20 / 100
            val minHeight = size.y * 20 / 100
            for (view in finalViews) {
                try {
                    var mWindow: Field
                    if (view is ViewGroup && view.childCount != 0) {
                        val firstChild = view.getChildAt(0)
                        val context = firstChild.context
                        // A root whose first child belongs to a finishing activity is dropped, so
                        // a window being torn down is not reported.
                        if (context is Activity && context.isFinishing) {
                            continue
                        }
                    }

                    val isPopup = isPopupRoot(view)
                    var isDialog = false
                    if (isPopup || view.width > minWidth || view.height > minHeight) {
                        if (!isPopup) {
                            // getDeclaredField looks only at the root's own class, so the root
                            // must itself declare mWindow holding a Window. A class without that
                            // field throws into the catch below instead of being skipped here.
                            mWindow = view.javaClass.getDeclaredField("mWindow")
                            mWindow.isAccessible = true
                            isDialog = mWindow.get(view) is Window
                            if (!isDialog) {
                                continue
                            }
                        }

                        finalViewsList.add(view)
                    }
                } catch (e: Exception) {
                    // After a reflection failure, a root is still kept if it is a popup root or
                    // its first child's class name contains PopupBackgroundView; anything else is
                    // dropped.
                    if (isPopupRoot(view)) {
                        finalViewsList.add(view)
                    } else {
                        try {
                            if (view is ViewGroup && view.childCount != 0) {
                                val firstChild = view.getChildAt(0)
                                val className = firstChild.javaClass.toString()
                                if (className.contains("PopupBackgroundView")) {
                                    finalViewsList.add(view)
                                }
                            }
                        } catch (e1: Exception) {
                            AppLogger.remoteLogger.error("Failed to get root " + e1.message)
                        }

                    }
                }

            }
        }

        try {
            val activity = AppInspector.getInstance().activityRef?.get() as Activity?
            if (finalViewsList.isEmpty() && activity != null && !activity.isFinishing) {
                val window = activity.window
                val decorView = window?.peekDecorView()
                decorView?.let { finalViewsList.add(it) }
            }
        } catch (e: Exception) {
            AppLogger.remoteLogger.error("failed to add decorView " + e.message)
        }

        // Runs after the fallback; removeBottomSheet needs at least two entries, so a lone
        // fallback decor view is never removed.
        removeBottomSheet(finalViewsList)

        return finalViewsList
    }

/**
 * The top of the decor view's visible display frame is used whenever the decor view exists and the
 * top is non-negative, even when it is 0. The "status_bar_height" dimen is read only when there is
 * no decor view or the top is negative. The result is 0 when neither source gives a value.
 */
internal fun getStatusBarHeight(activity: Activity): Int {
    var result = 0
    val decorView = activity.window.peekDecorView()
    if (decorView != null) {
        val rect = Rect()
        decorView.getWindowVisibleDisplayFrame(rect)
        result = rect.top
        if (result >= 0) {
            return result
        }
    }
    val resources = activity.resources
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    // getIdentifier returns 0 when the resource is not found, so only a positive id is read.
    if (resourceId > 0) {
        result = resources.getDimensionPixelSize(resourceId)
    }

    return result
}

/**
 * Takes the frontmost root without popups and returns null for the activity's own decor view or a
 * popup root. A root counts as an overlay if it is small and belongs to a DialogFragment, or holds
 * a DialogLayout anywhere in its tree. Otherwise, a ViewGroup whose first child has a non-null
 * context that is neither an Activity nor directly wraps one counts as an overlay.
 */
internal fun findOverlayView(): View? {
    var overlay: View? = null
    val activity = AppInspector.getInstance().findCurrentActivity() ?: return null
    val view = findFrontmostRoot(activity, false)
    if (view == null) {
        return null
    } else if (view === activity.window?.peekDecorView()) {
        return null
    } else if (isPopupRoot(view)) {
        return null
    } else if (isSmallView(view) && isInDialogFragment(view) || findDialogLayout(WeakReference(view)) != null) {
        return view
    } else {
        val viewGroup = view as? ViewGroup
        if (viewGroup != null) {
            val child = viewGroup.getChildAt(0)
            if (child != null) {
                val context = child.context
                if (context == null) {
                    return null
                } else if (context is Activity) {
                    return null
                } else {
                    if (context is ContextWrapper) {
                        // Only the immediate baseContext is inspected, one level of unwrapping.
                        if (context.baseContext is Activity) {
                            return null
                        }
                    }
                    overlay = viewGroup
                }
            }
        }

        return overlay
    }
}

/**
 * A platform action bar counts only when it has no custom view, and in that case the support bar
 * is never consulted. AppCompat activities use supportActionBar. Any other class is probed for a
 * public getSupportActionBar method by reflection, and any failure means false.
 */
internal fun hasActionBar(activity: Activity): Boolean {
    try {
        if (activity.actionBar != null) {
            return activity.actionBar.customView == null
        }

        if (activity is AppCompatActivity) {
            return activity.supportActionBar != null
        }

        try {
            val support = activity.javaClass.getMethod("getSupportActionBar").invoke(activity)
            return support != null
        } catch (e: Throwable) {
            return false
        }

    } catch (e: Exception) {
        AppLogger.remoteLogger.error("==ERR isActionBarActivity " + e.localizedMessage)
        return false
    }

}

/**
 * Reads View.mListenerInfo, then its mOnTouchListener. The result is null when that record was
 * never created, when the field holds something else, or when reflection fails, since failures are
 * swallowed.
 */
internal fun getTouchListener(view: View): View.OnTouchListener? {
    try {
        val listenerInfoField = View::class.java.getDeclaredField("mListenerInfo")
        listenerInfoField.isAccessible = true
        val listenerInfo = listenerInfoField.get(view)
        if (listenerInfo != null) {
            val touchListenerField = Class.forName("android.view.View\$ListenerInfo").getDeclaredField("mOnTouchListener")
            touchListenerField.isAccessible = true
            val listener = touchListenerField.get(listenerInfo)
            return if (listener is View.OnTouchListener) {
                listener
            } else null
        }
    } catch (ignored: Exception) {

    }

    return null
}

/**
 * Returns windowSize when the root is null or has a zero dimension, for example before layout.
 */
internal fun getUsableSize(root: View?): Point {
    var width = root?.width ?: 0
    var height = root?.height ?: 0

    if (width == 0 || height == 0) {
        return windowSize
    }

    // On releases newer than UPSIDE_DOWN_CAKE, and only when the activity has an action bar, the
    // status-bar top inset and the visible navigation-bar bottom inset are subtracted from height;
    // width is left unchanged. Example: a 1080x2400 root with a status inset of 80 and a visible
    // nav inset of 130 gives 1080x2190.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        try {
            if (root == null) {
                return Point(0, 0)
            }
            // Without an activity in activityRef the size collapses to 0,0.
            val activity = AppInspector.getInstance().activityRef?.get() as Activity? ?: return Point(0, 0)
            if (hasActionBar(activity)) {
                val metrics = root.rootWindowInsets
                var barHeight = 0
                if (metrics != null) {
                    val insets = metrics.getInsets(WindowInsets.Type.navigationBars())
                    barHeight =
                        if (insets.bottom > 0 && metrics.isVisible(WindowInsets.Type.navigationBars()))
                            insets.bottom
                        else
                            0

                    val statusBar = metrics.getInsets(WindowInsets.Type.statusBars())
                    barHeight = statusBar.top + barHeight
                }
                height -= barHeight
            }
        } catch (e: Exception) {
            AppLogger.remoteLogger.error("Can't get screen size: " + e.localizedMessage)
            return Point(width, height)
        }
        return Point(width, height)
    } else {
        // Older releases measure the system bar background views inside the root instead of
        // insets. Either bar may be absent, and then it subtracts nothing.
        val navigationBar = root?.findViewById<View>(android.R.id.navigationBarBackground)
        val statusBar = root?.findViewById<View>(android.R.id.statusBarBackground)
        var point = Point(width, height)
        // A bar narrower than it is tall sits at the side, otherwise at the top or bottom
        if (statusBar != null) {
            // Example: a 1080x2400 root with a 1080x80 status background becomes 1080x2320. A
            // 130x1080 side navigation background in a 2400x1080 landscape root takes 130 off the
            // width instead. A subtraction is skipped if it would leave zero or less.
            if (statusBar.width < statusBar.height) {
                if (width - statusBar.width > 0) {
                    width -= statusBar.width
                }
            } else if (height - statusBar.height > 0) {
                height -= statusBar.height
            }

            point = Point(width, height)
        }

        if (navigationBar != null) {
            if (navigationBar.width < navigationBar.height) {
                if (width - navigationBar.width > 0) {
                    width -= navigationBar.width
                }
            } else if (height - navigationBar.height > 0) {
                height -= navigationBar.height
            }

            point = Point(width, height)
        }
        return point
    }
}

/**
 * Walks the roots from the last entry back. A popup root is taken only when acceptPopups is set;
 * otherwise the walk continues below it. A DialogFragment root is taken directly. Any other root
 * needs "DecorView" in its class name. If it belongs to an activity, that activity must have
 * window focus and not be finishing; if not, it must not carry the tag "SYNOTOR_VIEW". When
 * nothing is taken, the activity's decor view is returned.
 */
internal fun findFrontmostRoot(activity: Activity, acceptPopups: Boolean): View? {
    val allViews = allRootViews
    var frontmostRoot: View? = null
    val iterator = allViews.asReversed().iterator()

    // Walk from the topmost window down to the first acceptable root
    while (iterator.hasNext()) {
        val view = iterator.next()
        var isFrontmost = false
        try {
            if (isPopupRoot(view)) {
                isFrontmost = acceptPopups
            } else {
                if (!isInDialogFragment(view)) {
                    if (!view.javaClass.toString().contains("DecorView")) {
                        continue
                    }
                    val decorView = view as ViewGroup
                    val child = decorView.getChildAt(0) ?: continue
                    val context = child.context ?: continue
                    if (context is Activity) {
                        if (!context.hasWindowFocus() || context.isFinishing) {
                            continue
                        }
                    } else if (decorView.tag != null && decorView.tag == "SYNOTOR_VIEW") {
                        continue
                    }
                }
                isFrontmost = true
            }
        } catch (e: Exception) {
            AppLogger.remoteLogger.error("Failed to check front most root " + e.message)
        }

        if (isFrontmost) {
            frontmostRoot = view
            break
        }
    }

    return frontmostRoot ?: activity.window?.peekDecorView()
}

/**
 * Usable window size: on R and later, the window bounds minus system-bar insets, whether or not
 * the bars are visible. For example, 1080x2400 bounds with top 80 and bottom 130 give 1080x2190.
 * Older releases read DisplayMetrics from the default display. The result stays 0,0 with no
 * activity or on an exception.
 */
internal val windowSize: Point
    get() {
        val point = Point()
        try {
            val activity = AppInspector.getInstance().findCurrentActivity()
            if (activity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val wm = activity.windowManager
                    val metrics = wm.currentWindowMetrics
                    val insets = metrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
                    point.x = metrics.bounds.width() - insets.left - insets.right
                    point.y = metrics.bounds.height() - insets.top - insets.bottom
                } else {
                    val displayMetrics = DisplayMetrics()
                    val windowManager = activity.windowManager
                    windowManager.defaultDisplay.getMetrics(displayMetrics)
                    point.x = displayMetrics.widthPixels
                    point.y = displayMetrics.heightPixels
                }
            }
        } catch (e: Exception) {
            AppLogger.remoteLogger.error("Can't get screen size: " + e.localizedMessage)
        }

        return point
    }

/**
 * Prefers the decor view. findFrontmostRoot runs only before the decor view exists, and its own
 * fallback is that same decor view.
 */
internal fun getActivityRootView(activity: Activity): View? {
    val window = activity.window
    val decorView = window?.peekDecorView()
    return decorView ?: findFrontmostRoot(activity, false)
}

/**
 * mViews may hold a List or an array, so both are handled and non-View entries are skipped. Any
 * other type gives an empty list, and reflection failure gives null, which allRootViews treats as
 * no windows.
 */
private fun getWindowViews(wmgClass: Class<*>, inst: Any): List<View>? {
    var result: MutableList<View> = ArrayList()
    try {
        val mViews = wmgClass.getDeclaredField("mViews")
        mViews.isAccessible = true
        val views = mViews.get(inst)
        when (views) {
            is List<*> -> {
                for (view in views) {
                    if (view is View) {
                        result.add(view)
                    }
                }

            }
            is Array<*> -> {
                for (view in views) {
                    if (view is View) {
                        result.add(view)
                    }
                }

            }
            else -> {
                return result
            }
        }
        return result
    } catch (e: Exception) {
        return null
    }

}

/**
 * True when findOverlayView finds something. Otherwise it is true when the last entry of
 * allRootViews is not a popup and is small by isSmallView.
 */
internal fun isOverlayShowing(): Boolean {
    var isShowOverlay = findOverlayView() != null
    if (!isShowOverlay) {
        var frontView: View? = null
        try {
            val rootViews = allRootViews
            if (!rootViews.isEmpty()) {
                frontView = rootViews[rootViews.size - 1]
            }
        } catch (e: Exception) {
            AppLogger.remoteLogger.error("failed to getFrontRootView " + e.message)
        }

        if (frontView != null) {
            isShowOverlay = !isPopupRoot(frontView) && isSmallView(frontView)
        }
    }

    return isShowOverlay
}

/**
 * Small means less than 70% of the window's area. For a 1080x2190 window the limit is 1,655,640
 * px, so a 900x1500 view (1,350,000) is small.
 */
private fun isSmallView(view: View): Boolean {
    val size = windowSize
    val windowArea = size.x * size.y
    var viewArea = view.width * view.height
    return viewArea.toFloat() < windowArea * 0.7f
}

// Drops the topmost root while a "WM...BottomSheet" fragment is the last visible one
private fun removeBottomSheet(viewsList: ArrayList<View>) {
    // At least two entries are required, so the list is never emptied.
    if (viewsList.size >= 2) {
        try {
            val activity = AppInspector.getInstance().activityRef?.get() as Activity?
            if (activity is FragmentActivity) {
                val fragmentManager = activity.supportFragmentManager
                val fragments = fragmentManager.fragments
                var lastVisible: Fragment? = null
                // Scans the fragments from the end to find the last visible one; its tag decides
                // the removal.
                for (i in fragments.reversed()) {
                    if (i.isVisible) {
                        lastVisible = i
                        break
                    }
                }

                val tag = lastVisible?.tag
                if (tag != null && tag.startsWith("WM") && tag.endsWith("BottomSheet")) {
                    viewsList.removeAt(viewsList.size - 1)
                }
            }
        } catch (e: Exception) {
            AppLogger.remoteLogger.error(e.message)
        }

    }
}

private fun isInBackStackDialog(view: View, sdkManager: FragmentManager): Boolean {
    try {
        // Each back-stack entry's id is passed to findFragmentById, and the fragment found must be
        // a platform DialogFragment whose view has this root. Exceptions end the search with
        // false.
        for (i in 0 until sdkManager.backStackEntryCount) {
            val id = sdkManager.getBackStackEntryAt(i).id
            val f = sdkManager.findFragmentById(id)

            if (f is android.app.DialogFragment && f.view != null && view == f.view!!.rootView) {
                return true
            }
        }
    } catch (ignored: Exception) {
    }

    return false
}

/**
 * Depth-first, pre-order search returning the first view whose class name contains "DialogLayout".
 * Children are tried in index order, and each step re-reads the weak reference, stopping if it was
 * cleared.
 */
private fun findDialogLayout(view: WeakReference<*>): View? {
    var result: View? = null
    try {
        if (view.get() != null) {
            val className = view.get()!!::class.java.toString()
            if (className.contains("DialogLayout")) {
                return view.get() as View
            }
        }

        if (view.get() is ViewGroup) {
            var i = 0
            while (view.get() != null) {
                val group = view.get() as ViewGroup
                if (i >= group.childCount) {
                    break
                }

                val child = group.getChildAt(i)
                result = findDialogLayout(WeakReference(child))
                if (result != null) {
                    return result
                }
                i++
            }
        }
    } catch (e: Exception) {
        AppLogger.remoteLogger.error(e.message)
    }

    return result
}

/**
 * When the listener record already exists, the listener is written straight into its
 * mOnTouchListener field. Without the record, setOnTouchListener is used instead, and any
 * throwable on the reflective path also falls back to it. This pairs with getTouchListener, so a
 * listener read there can be written back here.
 */
fun View.setTouchListener(listener: View.OnTouchListener?) {
    var listenerInfo: Any? = null
    try {
        try {
            val viewClass = Class.forName("android.view.View")
            val listenerInfoField = viewClass.getDeclaredField("mListenerInfo")
            if (listenerInfoField != null) {
                listenerInfoField.isAccessible = true
                listenerInfo = listenerInfoField.get(this)
            }
        } catch (e: Exception) {
            AppLogger.remoteLogger.error(e.message)
        }

        if (listenerInfo != null) {
            val listenerClass = Class.forName("android.view.View\$ListenerInfo")
            val mOnTouchListener = listenerClass.getDeclaredField("mOnTouchListener")
            if (mOnTouchListener != null) {
                mOnTouchListener.isAccessible = true
                mOnTouchListener.set(listenerInfo, listener)
            }
        } else {
            // Well, just replace the listener
            setOnTouchListener(listener)
        }
    } catch (e: Throwable) {
        AppLogger.remoteLogger.error(e.message)
        // Well, just replace the listener
        try {
            setOnTouchListener(listener)
        } catch (e1: Exception) {
            AppLogger.remoteLogger.error(e1.message)
        }

    }

}

/**
 * Climbs the parent chain from the child and returns true when some ancestor equals the parent. It
 * returns false once a parent is not a View, when either reference is cleared, or on an exception.
 * The child itself is never compared, so a view is not its own descendant.
 */
fun isDescendant(parentView: WeakReference<*>, childView: WeakReference<*>): Boolean {
    try {
        if (parentView.get() != null && childView.get() != null) {
            var view: WeakReference<View?>? = WeakReference(childView.get() as View?)
            while (view!!.get() != null) {
                if (view.get()!!.parent !is View) {
                    return false
                }

                view = WeakReference((view.get()!!.parent as View?)!!)
                if (view.get() != null && view.get() == parentView.get()) {
                    return true
                }
            }

            return false
        }

        return false
    } catch (e: Exception) {
        AppLogger.remoteLogger.error(e.message)
        return false
    }
}

/**
 * The window-root helpers above for callers that name them through the class (Java among them).
 */
object PopupRoots {
    /**
     * Java-facing wrappers: each method forwards to the top-level function or property of the same
     * meaning in this file.
     */
    @JvmStatic fun findActivePopupView(): View? = activePopupView
    @JvmStatic fun findContentRoot(view: View): ViewGroup? = app.util2.findContentRoot(view)
    @JvmStatic fun findFrontmostRoot(activity: Activity, usePopups: Boolean): View? =
        app.util2.findFrontmostRoot(activity, usePopups)
    @JvmStatic fun findOverlayView(): View? = app.util2.findOverlayView()
    @JvmStatic fun getActivityRootView(activity: Activity): View? = app.util2.getActivityRootView(activity)
    @JvmStatic fun getAllRootViews(): ArrayList<View> = allRootViews
    @JvmStatic fun getScreenSize(): Point = screenSize
    @JvmStatic fun getWindowSize(): Point = windowSize
    @JvmStatic fun getStatusBarHeight(activity: Activity): Int = app.util2.getStatusBarHeight(activity)
    @JvmStatic fun getTouchListener(view: View): View.OnTouchListener? = app.util2.getTouchListener(view)
    @JvmStatic fun setTouchListener(view: View, listener: View.OnTouchListener?) = view.setTouchListener(listener)
    @JvmStatic fun getUsableSize(root: View?): Point = app.util2.getUsableSize(root)
    @JvmStatic fun isActivityReady(activity: Activity): Boolean = app.util2.isActivityReady(activity)
    @JvmStatic fun isDescendant(parentView: WeakReference<*>, childView: WeakReference<*>): Boolean =
        app.util2.isDescendant(parentView, childView)
    @JvmStatic fun isOverlayShowing(): Boolean = app.util2.isOverlayShowing()
    @JvmStatic fun isPopupRoot(view: View?): Boolean = app.util2.isPopupRoot(view)
    /**
     * Forwards to the private isSmallView above, with its 70%-of-window-area rule.
     */
    @JvmStatic fun isSmallView(view: View): Boolean = app.util2.isSmallView(view)
}
