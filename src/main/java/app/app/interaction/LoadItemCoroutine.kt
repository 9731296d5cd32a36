package app.interaction

class LoadItemCoroutine(
    private val owner: EventDispatcher,
    private val item: EmptyStateView
) {
    /**
     * Reads item.itemId and the owner's user context each time it runs.
     */
    suspend operator fun invoke() = owner.dataStore.countImpressions(
        item.itemId,
        owner.userId,
        owner.projectId,
        owner.locale
    )
}
