package app.flow

/**
 * How a flow node is played. Scheduler and TaskHandle switch on the position of each constant:
 * 0 find an element and show the step on it, 1 wait for a condition, 2 store data, 3 split,
 * 4 none (no strategy), 5 connect to another flow, 6 popup, 7 tap for the user.
 */
enum class ActionType {
    FindElement,
    WaitForAction,
    SetDataAction,
    SplitAction,
    None,
    ConnectToFlow,
    Popup,
    AutoStep
}
