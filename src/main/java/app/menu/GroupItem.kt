package app.menu

import app.model3.Group

/**
 * Group row holding its child rows and whether it is expanded.
 */
data class GroupItem(
    val group: Group,
    val isExpanded: Boolean,
    val children: ArrayList<ListItem>
) : ListItem() {
    /**
     * Prints as "Group(...)", not the class name GroupItem, in logs.
     */
    override fun toString(): String = "Group(group=$group, isExpanded=$isExpanded, children=$children)"
}
