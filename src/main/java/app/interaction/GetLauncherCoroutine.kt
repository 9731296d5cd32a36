/*
 * Fetches one stored launcher by promotion id from the owner's data store.
 */
package app.interaction

class GetLauncherCoroutine(
    private val owner: EventDispatcher,
    private val promotionId: Int
) {
    /**
     * Looks up by promotionId alone, without user, customer or environment scoping.
     */
    suspend operator fun invoke() = owner.dataStore.getLauncher(promotionId)
}
