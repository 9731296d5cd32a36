package app.menu

import app.model3.Group

/**
 * Group row of task items with completed and total badge counts.
 */
data class TaskGroup(
    val group: Group,
    val isExpanded: Boolean,
    val children: ArrayList<TaskItem>,
    val badgeCompleted: Int,
    val badgeTotal: Int
) : ListItem()
