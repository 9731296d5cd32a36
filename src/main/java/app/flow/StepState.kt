/*
 * The stages of a flow step, from search to outcome.
 */
package app.flow

/** Where a flow step stands: being looked for, shown, or given up. */
enum class StepState {
    Loading,
    Loaded,
    Error
}
