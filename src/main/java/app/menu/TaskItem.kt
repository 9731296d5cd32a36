/*
 * List row wrapping a single result item, compared by data-class equality.
 */
package app.menu

import app.model3.ResultItem

data class TaskItem(
    @JvmField val item: ResultItem
) : ListItem()
