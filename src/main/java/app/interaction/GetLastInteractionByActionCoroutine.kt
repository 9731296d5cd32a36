package app.interaction

class GetLastInteractionByActionCoroutine(
    private val owner: EventDispatcher,
    private val promotionId: Int,
    private val actionType: String,
    private val sessionId: String,
    private val sameSession: Boolean
) {
    /**
     * Only the constructor values are fixed; user, project and locale come from owner per call.
     */
    suspend operator fun invoke() = owner.dataStore.getLastInteractionByAction(
        promotionId,
        owner.userId,
        owner.projectId,
        owner.locale,
        actionType,
        sessionId,
        sameSession
    )
}
