/*
 * List row that wraps one result item and whether it counts as a folder.
 */
package app.menu

import app.model3.ResultItem

data class ItemEntry(
    @JvmField val item: ResultItem,
    @JvmField val isFolder: Boolean
) : ListItem() {
    override fun toString(): String = "Item(item=$item, isFolder=$isFolder)"
}
