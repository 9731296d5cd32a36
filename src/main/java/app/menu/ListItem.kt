package app.menu

/**
 * One row of a MenuAdapter list: ItemEntry, TaskItem, GroupItem or TaskGroup.
 */
sealed class ListItem
