/*
 * Fetches a promotion's latest interaction whose action type is in EventDispatcher.defaultFilters,
 * initially only "submit".
 */
package app.interaction

class GetLastInteractionCoroutine(
    private val owner: EventDispatcher,
    private val promotionId: Int
) {
    /**
     * User, customer and environment are read from owner when invoked, not captured.
     */
    suspend operator fun invoke() = owner.dataStore.getLastInteraction(
        promotionId,
        owner.userId,
        owner.customerId,
        owner.environment,
        EventDispatcher.defaultFilters
    )
}
