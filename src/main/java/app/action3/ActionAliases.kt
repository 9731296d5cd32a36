/*
 * Gives ItemAction eight more names, all the same type and interchangeable.
 */
package app.action3

/**
 * Names under which callers know [ItemAction].
 */
typealias SynoTorAction = ItemAction
typealias UserAction = ItemAction
typealias ElementAction = ItemAction
typealias ClickAction = ItemAction
typealias Action = ItemAction
typealias ActionConfig = ItemAction
typealias ActionData = ItemAction
typealias MultiactionAction = ItemAction
