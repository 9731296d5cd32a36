/*
 * Finds which views sit under a target rectangle on screen and scrolls lists. collectVisibleViews
 * and collectViewsRecursive call each other to walk the hierarchy, gathering weak references to
 * views whose visible bounds contain the rectangle. filterTopmostViews then picks the smallest
 * containing view and lets removeCoveredViews prune the entries after it. The scroll helpers
 * collapse an AppBarLayout sitting beside a RecyclerView in a CoordinatorLayout and post the work
 * to the main looper. A Levenshtein distance helper is included as well.
 */
package app.util2

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import app.compose.tracking.ComposeSemanticsAccessor
import app.element2.ElementTracker
import app.logging.AppLogger
import com.google.android.material.appbar.AppBarLayout
import com.synotor.common.di.WMDI
import java.lang.ref.WeakReference
import kotlin.math.min

object ViewHelper {
    /**
     * Returns null both when the DI container is absent and when the lookup throws. Callers treat
     * null as "no handler or Compose checks".
     */
    fun getElementsManager(): ElementTracker? {
        return try {
            WMDI.getOrNull()?.let { di ->
                di.scopeRegistry.rootScope.get<ElementTracker>()
            }
        } catch (e: Exception) {
            AppLogger.findElementError("Failed to get WMHybridElementsManager: ${e.message}")
            null
        }
    }

    /**
     * Collects all visible views that intersect with the target rect
     * This is done to filter the overlapping views
     */
    fun collectVisibleViews(rootView: WeakReference<View>, targetRect: Rect): ArrayList<WeakReference<View>> {
        val result = ArrayList<WeakReference<View>>()
        if (rootView.get() == null) {
            return result
        }
        val globalRect = Rect(0, 0, 0, 0)
        try {
            var i = 0
            // The reference is read again on every pass, and the loop ends when the index reaches
            // childCount. A root that is not a ViewGroup throws ClassCastException, which the
            // outer catch logs before the empty result is returned.
            while (rootView.get() != null) {
                if (i >= (rootView.get() as ViewGroup).childCount) {
                    return result
                }
                val viewGroup = rootView.get() as ViewGroup
                val child = viewGroup.getChildAt(i++)
                // Views tagged "SYNOTOR_VIEW" are skipped along with hidden ones.
                if (child.isShown && child.tag != "SYNOTOR_VIEW") {
                    child.getGlobalVisibleRect(globalRect)
                    val intersect = Rect(globalRect)
                    // The copy is intersected so globalRect keeps the child's full visible bounds
                    // for the containment test in collectViewsRecursive.
                    if ((intersect.intersect(targetRect) || intersect.contains(targetRect))
                    ) {
                        if (child.width > 0 && child.height > 0) {
                            try {
                                collectViewsRecursive(child, globalRect, targetRect, result)
                            } catch (e: Exception) {
                                AppLogger.findElementError(e.message)
                            }
                        }
                    }
                } else {
                    AppLogger.findElementInfo("view is invisible, or SYNOTOR_VIEW")
                }
            }

        } catch (e: Exception) {
            AppLogger.findElementError(e.message)
        }
        return result
    }

    /**
     * The inner try means a failure while finding or collapsing the app bar still lets the scroll
     * run. The outer catch then covers the scroll itself.
     */
    fun smoothScrollRecyclerView(recyclerView: RecyclerView, position: Int) {
        try {
            try {
                val params = recyclerView.layoutParams
                // Handle AppBarLayout collapse first if needed
                if (params is CoordinatorLayout.LayoutParams && params.behavior != null) {
                    // Check if in CoordinatorLayout
                    val coordinatorLayout = recyclerView.parent
                    if (coordinatorLayout is CoordinatorLayout) {
                        // Collapse any AppBarLayout
                        val parent = recyclerView.parent as ViewGroup
                        val appBarLayout = parent.findAppBar()
                        if (appBarLayout is AppBarLayout) {
                            appBarLayout.collapseAppBarLater()
                        }
                    }
                }
            } catch (e: Exception) {
                AppLogger.findElementError("failed to scroll recycler view ${e.message}")
            }
            recyclerView.smoothScrollToPosition(position)
        } catch (th: Throwable) {
            AppLogger.findElementError(th.message)
        }
    }

    /**
     * Posting delays setExpanded to a later main-thread turn, so when called on the main thread
     * the scroll has already been issued.
     */
    fun View.collapseAppBarLater() {
        if (this is AppBarLayout) {
            // Post the collapse to the main thread event queue
            Handler(Looper.getMainLooper()).post { this.collapseAppBar() }
        }
    }

    fun Any?.collapseAppBar() {
        try {
            (this as AppBarLayout).setExpanded(false)
        } catch (th: Throwable) {
            AppLogger.findElementError(th.message)
        }
    }

    /**
     * Returns the first direct child that is an AppBarLayout. A null receiver or no match gives
     * null.
     */
    fun ViewGroup?.findAppBar(): View? {
        try {
            this?.let {
                for (i in 0 until this.childCount) {
                    val child = this.getChildAt(i)
                    if (child is AppBarLayout) {
                        return child
                    }
                }
            }
        } catch (th: Throwable) {
            AppLogger.findElementError(th.message)
        }
        return null
    }

    /**
     * This method collects the visible views for the overlap rect (and that have alpha > 0.3)
     */
    fun collectViewsRecursive(
        view: View,
        globalRect: Rect,
        targetRect: Rect,
        result: ArrayList<WeakReference<View>>
    ) {
        // A view with alpha of 0.3 or less is ignored along with its whole subtree.
        if (view.alpha > 0.3) {
            if (globalRect.contains(targetRect)) {
                result.add(WeakReference(view))
            }

            if (view is ViewGroup) {
                // A ViewGroup whose handler supports it is treated as a leaf, so its children are
                // not searched.
                val handler = getElementsManager()?.findHandler(view)

                // Stop here if the view's handler supports it
                if (handler?.supportsView(view) == true) {
                    return
                }
            } else {
                return
            }
            // Search deeper for other views
            val childViews = collectVisibleViews(WeakReference(view), targetRect)
            // Replace the last collected view with the children found below it
            if (childViews.isNotEmpty() && result.isNotEmpty() && globalRect.contains(targetRect)) {
                // The add above used the same condition, so the last entry is this view itself.
                // Its visible children replace it in the result.
                result.removeAt(result.size - 1)
            }
            result.addAll(childViews)
        }
    }

    /**
     * Filters out views who are not the topmost views according to target rect
     */
    fun filterTopmostViews(contentView: WeakReference<View>, targetRect: Rect): ArrayList<WeakReference<View>> {
        // Entries come in hierarchy walk order, so later indices are deeper or later-drawn
        // siblings.
        val targetViews = collectVisibleViews(contentView, targetRect)

        try {
            if (targetViews.size > 1) {
                var smallestArea: Rect? = null
                var topIndex = -1

                // Find the view with the smallest area containing the target rect
                for (i in targetViews.indices) {
                    val view = targetViews[i].get()
                    if (view == null) {
                        continue
                    }
                    val bounds = Rect()
                    view.getGlobalVisibleRect(bounds)

                    // Example: of a 100x50 view (5000) and a 40x40 view (1600) that both contain
                    // the target, the 40x40 wins. With equal areas, the earlier index is kept.
                    if (bounds.contains(targetRect)) {
                        if (
                            smallestArea == null ||
                            bounds.height() * bounds.width() < smallestArea.height() * smallestArea.width()
                        ) {
                            smallestArea = bounds
                            topIndex = i
                        }
                    }
                }

                if (topIndex != -1) {
                    // Entries before topIndex are never removed, and neither is the top view
                    // itself.
                    removeCoveredViews(targetViews, topIndex, targetRect)
                }
            }
        } catch (e: Exception) {
            AppLogger.findElementError(e.message)
        }
        return targetViews
    }

    fun removeCoveredViews(targetViews: ArrayList<WeakReference<View>>, topIndex: Int, targetRect: Rect) {
        // Only the views after the topmost one are checked
        var i = topIndex + 1
        while (i < targetViews.size) {

            val targetView = targetViews[i].get()
            if (targetView != null) {
                // Views that are both clickable and focusable skip this test. Any other view
                // survives only as a ViewGroup with a child whose visible rect intersects the
                // target.
                if (!targetView.isClickable || !targetView.isFocusable) {
                    // A group is kept when one of its children intersects the target rect
                    var hasClickableCovering = false
                    if (targetView is ViewGroup) {
                        for (j in 0 until targetView.childCount) {
                            val child = targetView.getChildAt(j)

                            val rect = Rect()
                            child.getGlobalVisibleRect(rect)

                            if (rect.intersect(targetRect)) {
                                hasClickableCovering = true
                                break
                            }
                        }
                    }
                    if (!hasClickableCovering) {
                        targetViews.removeAt(i)
                        // There is no increment after a removal, because the next entry has
                        // shifted into index i.
                        continue
                    }
                }
                // Compose hosts without semantics children are removed
                if (getElementsManager() != null) {
                    val composeHost = ComposeSemanticsAccessor.findComposeHost(targetView)
                    if (composeHost != null) {
                        val elementTracker = getElementsManager()
                        if (elementTracker == null) {
                            targetViews.removeAt(i)
                            continue
                        }
                        val node: SemanticsNode? = ComposeSemanticsAccessor.getSemanticsNode(targetView)
                        val semanticsChildren = node?.children
                        // A Compose host with no semantics node, or with a node that has no
                        // children, is dropped.
                        if (node == null || semanticsChildren.isNullOrEmpty()) {
                            targetViews.removeAt(i)
                            continue
                        }
                    }
                }
            }
            // Cleared references are kept and simply stepped over.
            i++
        }
    }
    /**
     * Post a smooth scroll operation to the main thread
     */
    fun RecyclerView.postSmoothScroll(position: Int) {
        // Posting lets callers on any thread request the scroll, since the RecyclerView and the
        // app bar are touched only on the main looper.
        Handler(Looper.getMainLooper()).post {
            smoothScrollRecyclerView(this, position)
        }
    }

    /**
     * Calculate the Levenshtein Distance between two strings
     */
    fun levenshteinDistance(s1: String, s2: String): Int {
        val m1 = s1.length
        val m2 = s2.length

        // use only two rows instead of full matrix
        var row1 = IntArray(m1 + 1) { it }
        // The rows have length m1 + 1, and row1 starts as 0..m1. When s2 is empty the loop never
        // runs and the result is m1.
        var row2 = IntArray(m1 + 1)

        for (i2 in 1..m2) {
            row2[0] = i2

            for (i1 in 1..m1) {
                val cost = if (s1[i1 - 1] == s2[i2 - 1]) 0 else 1
                row2[i1] = min(
                    row1[i1] + 1, // deletion
                    min(row2[i1 - 1] + 1, row1[i1 - 1] + cost) // insertion, substitution
                )
            }

            // swap row1 and row2 for the next iteration
            row1 = row2.also { row2 = row1 }
        }
        // Example: for s1 = "ab" and s2 = "b", the single pass yields [1, 1, 1], so the distance
        // is 1 (delete the 'a').
        return row1[m1]
    }

}
