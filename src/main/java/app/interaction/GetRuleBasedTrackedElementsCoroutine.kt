/*
 * Fetches rule-based tracked elements from the owner's data store when invoked.
 */
package app.interaction

/**
 * Wraps getRuleBasedTrackedElements, which is called with no arguments.
 */
class GetRuleBasedTrackedElementsCoroutine(private val owner: EventDispatcher) {
    suspend operator fun invoke() = owner.dataStore.getRuleBasedTrackedElements()
}
