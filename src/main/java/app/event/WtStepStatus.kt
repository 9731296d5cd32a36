/*
 * Maps walk-through step states to their wire strings; FlowEventType is an alias for the same
 * enum.
 */
package app.event

/**
 * Status of a walk-through step in a step event ("status").
 */
enum class WtStepStatus(@JvmField val value: String) {
    WMEventWtStepStatusToShow("toShow"),
    WMEventWtStepStatusShown("shown"),
    WMEventWtStepStatusPerformed("performed"),
    WMEventWtStepStatusFinish("finish")
}

typealias FlowEventType = WtStepStatus
