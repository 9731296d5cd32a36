/*
 * Answers geometric and text questions about single Compose semantics nodes for the finder and the
 * tracker. Every bounds check goes through getWindowBounds, so a detached or unplaced node has no
 * bounds and fails each test. The scroll helpers climb to the nearest scrolling container and turn
 * its scroll value into pixels from the pitch of its laid-out children.
 */
package app.compose.tracking

import android.graphics.Point
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties

/**
 * Reads what the finder and the tracker need from Compose semantics nodes: placement, bounds in the
 * window, the text a node shows and the list it scrolls in.
 */
object SemanticsNodeHelper {

    /**
     * Both flags must hold; a node that is attached but not yet placed fails.
     */
    @JvmStatic
    fun isAttachedAndPlaced(node: SemanticsNode): Boolean =
        node.layoutInfo.isAttached && node.layoutInfo.isPlaced

    /** Placed and not marked invisible to the user. */
    @OptIn(ExperimentalComposeUiApi::class)
    @JvmStatic
    fun isShown(node: SemanticsNode): Boolean =
        isAttachedAndPlaced(node) && !node.config.contains(SemanticsProperties.InvisibleToUser)

    @JvmStatic
    fun getWindowBounds(node: SemanticsNode): Rect? =
        if (isAttachedAndPlaced(node)) node.boundsInWindow else null

    /** The node's text, else its editable text, else its content description; "" for none. */
    @JvmStatic
    fun getNodeDescription(node: SemanticsNode): String {
        val config = node.config
        if (SemanticsProperties.Text in config) {
            // Several text parts are joined with spaces, e.g. ["Buy", "now"] gives "Buy now"; a
            // list that joins to empty falls through to the next source.
            val text = config[SemanticsProperties.Text].joinToString(" ") { it.text }
            if (text.isNotEmpty()) return text
        }
        if (SemanticsProperties.EditableText in config) {
            val text = config[SemanticsProperties.EditableText].text
            if (text.isNotEmpty()) return text
        }
        if (SemanticsProperties.ContentDescription in config) {
            // Returned even when it joins to empty, which ends the search.
            return config[SemanticsProperties.ContentDescription].joinToString(" ")
        }
        return ""
    }

    /** True when the node lies wholly inside a window of the given size. */
    @JvmStatic
    fun isFullyInsideWindow(node: SemanticsNode, windowSize: Point): Boolean {
        val bounds = getWindowBounds(node) ?: return false
        // Edges may touch the window's edges: bounds 0,0,1080,1920 in a 1080x1920 window count as
        // inside.
        return bounds.left >= 0f && bounds.top >= 0f &&
            bounds.right <= windowSize.x && bounds.bottom <= windowSize.y
    }

    /** True when some part of the node is inside a window of the given size. */
    @JvmStatic
    fun isWithinScreen(node: SemanticsNode, windowSize: Point): Boolean {
        val bounds = getWindowBounds(node) ?: return false
        // The tests are strict, so a node whose right edge is exactly 0 counts as off screen.
        return bounds.right > 0f && bounds.bottom > 0f &&
            bounds.left < windowSize.x && bounds.top < windowSize.y
    }

    /** The nearest ancestor that scrolls on either axis. */
    @JvmStatic
    fun findScrollableAncestor(node: SemanticsNode): SemanticsNode? {
        var parent = node.parent
        // Starts at the parent, so the node's own scroll properties are never considered.
        while (parent != null) {
            val config = parent.config
            if (SemanticsProperties.VerticalScrollAxisRange in config ||
                SemanticsProperties.HorizontalScrollAxisRange in config
            ) return parent
            parent = parent.parent
        }
        return null
    }

    /** True when the container lies wholly inside a window of the given size. */
    @JvmStatic
    fun isContainerFullyInsideWindow(container: SemanticsNode, windowSize: Point): Boolean =
        isFullyInsideWindow(container, windowSize)

    /**
     * Distance in px between the first two shown items of a list along its scroll axis; null
     * while fewer than two are laid out.
     */
    @JvmStatic
    fun measureItemPitch(listNode: SemanticsNode): Float? {
        val items = listNode.children.filter { isShown(it) }
        if (items.size < 2) return null
        // The isShown filter already requires placement, so boundsInWindow is read directly.
        val first = items[0].boundsInWindow
        val second = items[1].boundsInWindow
        val vertical = SemanticsProperties.VerticalScrollAxisRange in listNode.config
        // A container without a vertical range is measured horizontally. E.g. a vertical list with
        // items at top 0 and 120 gives 120; equal or reversed positions give null.
        val pitch = if (vertical) second.top - first.top else second.left - first.left
        return pitch.takeIf { it > 0f }
    }

    /**
     * A list's scroll value in px: lazy lists (with ScrollToIndex) count in items, so the value is
     * multiplied by the item pitch; other scrollers already count in px.
     */
    @JvmStatic
    fun scrollValueToPx(listNode: SemanticsNode, value: Float): Float? {
        // Without ScrollToIndex, the value passes through unchanged, even when the list has no
        // children.
        if (SemanticsActions.ScrollToIndex !in listNode.config) return value
        // E.g. a value of 3 with a pitch of 120 px gives 360 px; with no measurable pitch the
        // result is null.
        return measureItemPitch(listNode)?.let { it * value }
    }
}
