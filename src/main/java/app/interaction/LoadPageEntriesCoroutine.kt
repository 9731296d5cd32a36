package app.interaction

class LoadPageEntriesCoroutine(
    private val owner: EventDispatcher,
    private val pageId: Int
) {
    /**
     * Scoped to the owner's user, project and locale as of invocation.
     */
    suspend operator fun invoke() = owner.dataStore.getPromotionShownSession(
        pageId,
        owner.userId,
        owner.projectId,
        owner.locale
    )
}
