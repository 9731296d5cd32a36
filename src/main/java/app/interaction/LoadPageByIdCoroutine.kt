package app.interaction

class LoadPageByIdCoroutine(
    private val owner: EventDispatcher,
    private val pageIndex: Int
) {
    /**
     * User, project and locale are read from owner when invoked, not captured.
     */
    suspend operator fun invoke() = owner.dataStore.getLastInteraction(
        pageIndex,
        owner.userId,
        owner.projectId,
        owner.locale,
        EventDispatcher.defaultFilters
    )
}
