/*
 * Looks up one tracked element by key in the owner's data store.
 */
package app.interaction

class GetTrackedElementCoroutine(
    private val owner: EventDispatcher,
    private val key: String
) {
    /**
     * Passes the key as given; blank or unknown keys are not checked.
     */
    suspend operator fun invoke() = owner.dataStore.getTrackedElement(key)
}
