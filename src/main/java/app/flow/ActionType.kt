/*
 * Lists how a flow node is played; because callers switch on position, inserting a constant shifts
 * every later strategy.
 */
package app.flow

/**
 * How a flow node is played. Scheduler and TaskHandle switch on the position of each constant:
 * 0 wait for a condition, 1 find an element and show the step on it, 2 store data, 3 split,
 * 4 none (no strategy), 5 connect to another flow, 6 popup, 7 tap for the user.
 */
enum class ActionType {
    WaitForAction,
    FindElement,
    SetDataAction,
    SplitAction,
    None,
    ConnectToFlow,
    Popup,
    AutoStep
}
