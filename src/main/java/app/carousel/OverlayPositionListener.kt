/*
 * Moves a TextElementView inside a RelativeLayout by rewriting its top and left margins whenever a
 * layout pass reports a new height. It reads the shadow insets stored in a view tag and gets the
 * status and navigation bar heights from the ElementViewBuilder. It also reads the screen
 * positions of the view and its root, then picks a top for "top", "middle"/"center" or "bottom"
 * and a left for "left", "right" or centred. The listener writes the margins back only when they
 * change.
 */
package app.carousel

import android.content.Context
import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import app.overlay2.TextElementView
import com.synotor.sdk.R

internal class OverlayPositionListener(
    private val anchorView: TextElementView,
    private val insetsCalculator: ElementViewBuilder,
    private val anchorBounds: Rect,
    private val context: Context,
    private val position: String?,
    private val verticalOffset: Int,
    private val alignment: String?,
    private val horizontalOffset: Int,
) : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Starts at -1 so the first positive height is handled; later passes with an unchanged height
     * return early, which stops the margin update's own relayout from looping.
     */
    private var lastHeight = -1

    override fun onGlobalLayout() {
        val height = anchorView.height
        if (height <= 0 || height == lastHeight) return
        lastHeight = height

        // The tag holds left, top, right and bottom shadow padding; a missing or non-IntArray tag
        // gives zeros, e.g. width 300 with side insets 10 and 10 gives elementWidth 280.
        val shadowInsets = anchorView.getTag(R.id.wm_shadow_insets) as? IntArray
        val insetL = shadowInsets?.get(0) ?: 0
        val insetT = shadowInsets?.get(1) ?: 0
        val insetR = shadowInsets?.get(2) ?: 0
        val insetB = shadowInsets?.get(3) ?: 0
        val elementWidth = anchorView.width - insetL - insetR
        val elementHeight = anchorView.height - insetT - insetB

        val safeTop: Int
        val safeBottom: Int
        val windowInsets = anchorView.rootWindowInsets
        safeTop = insetsCalculator.statusBarHeight(windowInsets)
        safeBottom = insetsCalculator.navigationBarHeight(windowInsets)
        (anchorBounds.height() - safeTop - safeBottom).coerceAtLeast(0)

        // Screen y minus the current top margin gives where the view would sit with zero margin,
        // so every computed top is a margin measured from that origin.
        val loc = IntArray(2); anchorView.getLocationOnScreen(loc)
        val topM = (anchorView.getLayoutParams() as? RelativeLayout.LayoutParams)?.topMargin ?: 0
        val effectiveTop = loc[1] - topM

        val rootView = anchorView.rootView
        val rootLoc = IntArray(2)
        rootView.getLocationOnScreen(rootLoc)
        val rootTop = rootLoc[1]
        val rootBottom = rootTop + rootView.height
        val usableHeight = (rootBottom - safeTop - safeBottom).coerceAtLeast(0)
        // Largest margin that keeps the bottom edge above the navigation bar, e.g. rootBottom
        // 2000, safeBottom 100, elementHeight 200, effectiveTop 50 gives 1650.
        val maxTop = (rootBottom - safeBottom - elementHeight - effectiveTop).coerceAtLeast(0)

        var top = when (position) {
            "top" -> (safeTop + verticalOffset - effectiveTop).coerceIn(0, maxTop)
            "middle", "center" -> {
                // Centered in the usable root height, raised by 12dp
                val density = context.resources.displayMetrics.density
                // E.g. usableHeight 1800, elementHeight 200, safeTop 80 gives a centred screen top
                // of 880.
                val centerTop = (usableHeight - elementHeight) / 2 + safeTop
                val offset12dp = (12f * density).toInt()
                (centerTop + verticalOffset - offset12dp - effectiveTop).coerceIn(0, maxTop)
            }
            "bottom" -> (rootBottom - safeBottom - elementHeight - verticalOffset - effectiveTop).coerceIn(0, maxTop)
            else -> 0
        }

        // Horizontal room is taken from anchorBounds, not the root; e.g. 1080 − 280 = 800, so the
        // default centring gives left 400.
        val horizontalSpace = anchorBounds.width() - elementWidth
        var left = when (alignment) {
            "left" -> horizontalOffset.coerceAtLeast(0)
            "right" -> (horizontalSpace - horizontalOffset).coerceAtLeast(0)
            else -> (horizontalSpace / 2).coerceAtLeast(0)
        }

        // Shifting back by the shadow insets places the visible element, not its shadow, at the
        // computed spot; the results may become negative.
        top -= insetT
        left -= insetL

        val lp = anchorView.getLayoutParams() as? RelativeLayout.LayoutParams
        // Skipping unchanged margins avoids calling setLayoutParams, which would request another
        // layout.
        if (lp != null && (lp.topMargin != top || lp.leftMargin != left)) {
            lp.topMargin = top
            lp.leftMargin = left
            lp.rightMargin = 0
            anchorView.setLayoutParams(lp)
        }
    }
}
