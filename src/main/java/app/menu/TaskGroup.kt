/*
 * List row for a group with expansion state, child rows and completed/total badge counts.
 */
package app.menu

import app.model3.Group

data class TaskGroup(
    @JvmField val group: Group,
    @JvmField val isExpanded: Boolean,
    @JvmField val children: List<ChildItem>,
    @JvmField val badgeCompleted: Int,
    @JvmField val badgeTotal: Int
) : ListItem()
