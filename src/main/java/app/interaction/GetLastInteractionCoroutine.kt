package app.interaction

class GetLastInteractionCoroutine(
    private val owner: EventDispatcher,
    private val promotionId: Int
) {
    /**
     * User, project and locale are read from owner when invoked, not captured.
     */
    suspend operator fun invoke() = owner.dataStore.getLastInteraction(
        promotionId,
        owner.userId,
        owner.projectId,
        owner.locale,
        EventDispatcher.defaultFilters
    )
}
