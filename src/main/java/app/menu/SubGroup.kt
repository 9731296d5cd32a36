package app.menu

import app.model3.Group

/**
 * A group row in the menu tree together with its child items.
 */
internal data class SubGroup(
    val group: Group,
    val isExpanded: Boolean,
    val depth: Int,
    val isLast: Boolean,
    val badgeCompleted: Int,
    val badgeTotal: Int,

    val children: List<ChildItem>
) : ChildItem()
