package app.interaction

/**
 * Wraps getRuleBasedTrackedElements, which is called with no arguments.
 */
class LoadStatusCoroutine(private val owner: EventDispatcher) {
    suspend operator fun invoke() = owner.dataStore.getRuleBasedTrackedElements()
}
