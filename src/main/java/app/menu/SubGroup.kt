package app.menu

import app.model3.Group

/**
 * A group row in the menu tree together with its child items.
 */
internal data class SubGroup(
    @JvmField val group: Group,
    @JvmField val isExpanded: Boolean,
    @JvmField val depth: Int,
    @JvmField val isLast: Boolean,
    @JvmField val badgeCompleted: Int,
    @JvmField val badgeTotal: Int,

    @JvmField val children: List<ChildItem>
) : ChildItem()
