/*
 * Run by EventDispatcher.getCachedDeployables, whose map allDeployables merges with stored
 * launchers.
 */
package app.interaction

/**
 * Wraps getPromotions on the owner's data store, taking no arguments.
 */
class GetPromotionsCoroutine(private val owner: EventDispatcher) {
    suspend operator fun invoke() = owner.dataStore.getPromotions()
}
