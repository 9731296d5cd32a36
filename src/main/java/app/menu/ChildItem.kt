package app.menu

/**
 * One row inside a group card: Leaf or SubGroup.
 */
sealed class ChildItem
