/*
 * Records, per condition id, the first screen a transition check stored.
 */
package app.screen

/**
 * The screen each screen-transition condition first saw, keyed by condition id. Callers lock on
 * this object while they compare and store.
 */
object ScreenTransitionTracker {
    val lastScreens: MutableMap<String, String?> = HashMap()

    @Synchronized
    fun reset(conditionId: String) {
        // Once the entry is gone, the next check of this condition stores a new first screen.
        lastScreens.remove(conditionId)
    }
}
