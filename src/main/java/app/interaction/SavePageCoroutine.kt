package app.interaction

class SavePageCoroutine(
    private val owner: EventDispatcher,
    private val pageId: Int,
    private val title: String,
    private val path: String,
    private val enabled: Boolean
) {
    /**
     * Only the constructor values are fixed; user, project and locale come from owner per call.
     */
    suspend operator fun invoke() = owner.dataStore.getLastInteractionByAction(
        pageId,
        owner.userId,
        owner.projectId,
        owner.locale,
        title,
        path,
        enabled
    )
}
