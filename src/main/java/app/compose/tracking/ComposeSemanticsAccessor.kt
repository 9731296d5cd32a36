/*
 * Locates the Compose root that holds a given view's content, first up the parent chain and then
 * breadth first down through child views. The root it finds exposes the semantics tree that the
 * tracking code walks.
 */
package app.compose.tracking

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode

/**
 * Finds the Compose root (AndroidComposeView) that holds a view's content and its semantics tree.
 */
object ComposeSemanticsAccessor {

    /**
     * The view itself, its nearest ancestor or its first descendant (breadth first) that is a
     * Compose root; null when there is none.
     */
    @JvmStatic
    fun findComposeHost(view: View): View? {
        if (view is RootForTest) return view
        var parent = view.parent
        // Stops at the window's top parent, which is not a View.
        while (parent is View) {
            if (parent is RootForTest) return parent
            parent = parent.parent
        }
        // Breadth first, so when several Compose roots lie below the view, the shallowest one is
        // returned.
        val queue = ArrayDeque<View>()
        queue.addLast(view)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            if (current is RootForTest) return current
            if (current is ViewGroup) {
                for (i in 0 until current.childCount) queue.addLast(current.getChildAt(i))
            }
        }
        return null
    }

    /** The unmerged root semantics node of the view's Compose root. */
    @JvmStatic
    fun getSemanticsNode(view: View): SemanticsNode? =
        (findComposeHost(view) as? RootForTest)?.semanticsOwner?.unmergedRootSemanticsNode
}
