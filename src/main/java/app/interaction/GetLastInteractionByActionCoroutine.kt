/*
 * Fetches the latest interaction of one promotion with one action type, passing sessionId and
 * sameSession on unchanged for the store to apply.
 */
package app.interaction

class GetLastInteractionByActionCoroutine(
    private val owner: EventDispatcher,
    private val promotionId: Int,
    private val actionType: String,
    private val sessionId: String,
    private val sameSession: Boolean
) {
    /**
     * Only the constructor values are fixed; user, customer and environment come from owner per
     * call.
     */
    suspend operator fun invoke() = owner.dataStore.getLastInteractionByAction(
        promotionId,
        owner.userId,
        owner.customerId,
        owner.environment,
        actionType,
        sessionId,
        sameSession
    )
}
