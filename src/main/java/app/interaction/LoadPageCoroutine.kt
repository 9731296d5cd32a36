package app.interaction

class LoadPageCoroutine(
    private val owner: EventDispatcher,
    private val pageId: Int
) {
    /**
     * Looks up by pageId alone, without user, project or locale scoping.
     */
    suspend operator fun invoke() = owner.dataStore.getLauncher(pageId)
}
