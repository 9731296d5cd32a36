package app.flow

/** Why a flow step session stops; null when the flow itself ends it. */
enum class StopReason {
    DISMISSED
}
