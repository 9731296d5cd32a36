package app.menu

import app.model3.ResultItem

/**
 * A Leaf item; one that doesn't have a submenu.
 */
internal data class Leaf(
    @JvmField val item: ResultItem,
    @JvmField val isLast: Boolean,
    @JvmField val depth: Int
) : ChildItem()
