package app.interaction

/**
 * Goes through the DAO directly, so a missing database yields empty.
 */
class LoadDatabasePagesCoroutine(
    private val owner: EventDispatcher,
    private val pageId: Int
) {
    // Falls back to an empty list when the database, its DAO or the result is missing
    suspend operator fun invoke() = owner.dataStore.database?.tagDao()
        ?.getTagIdsByPromotion(pageId) ?: emptyList()
}
