/*
 * Counts a promotion's recorded impressions for the owner's current user, customer and
 * environment, as the store returns them.
 */
package app.interaction

class CountImpressionsCoroutine(
    private val owner: EventDispatcher,
    private val promotionId: Int
) {
    /**
     * Reads promotionId and the owner's user context each time it runs.
     */
    suspend operator fun invoke() = owner.dataStore.countImpressions(
        promotionId,
        owner.userId,
        owner.customerId,
        owner.environment
    )
}
