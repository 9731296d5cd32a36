/*
 * EventDispatcher.getLastPageInteractionSessionId runs this and returns the session id it yields,
 * possibly null.
 */
package app.interaction

class GetPromotionShownSessionCoroutine(
    private val owner: EventDispatcher,
    private val promotionId: Int
) {
    /**
     * Scoped to the owner's user, customer and environment as of invocation.
     */
    suspend operator fun invoke() = owner.dataStore.getPromotionShownSession(
        promotionId,
        owner.userId,
        owner.customerId,
        owner.environment
    )
}
