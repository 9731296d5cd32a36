package app.interaction

class LoadItemCoroutine(
    private val owner: EventDispatcher,
    private val itemId: Int
) {
    /**
     * Reads itemId and the owner's user context each time it runs.
     */
    suspend operator fun invoke() = owner.dataStore.countImpressions(
        itemId,
        owner.userId,
        owner.projectId,
        owner.locale
    )
}
