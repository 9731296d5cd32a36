package app.menu

import app.model3.ResultItem

/**
 * A Leaf item; one that doesn't have a submenu.
 */
internal data class Leaf(
    val item: ResultItem,
    val isLast: Boolean,
    val depth: Int
) : ChildItem()
