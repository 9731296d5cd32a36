/*
 * List row for one group, holding its expanded flag, its child rows and a readable toString.
 */
package app.menu

import app.model3.Group

data class GroupItem(
    @JvmField val group: Group,
    @JvmField val isExpanded: Boolean,
    @JvmField val children: List<ChildItem>
) : ListItem() {
    override fun toString(): String = "Group(group=$group, isExpanded=$isExpanded, children=$children)"
}
