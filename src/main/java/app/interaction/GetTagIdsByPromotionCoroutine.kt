package app.interaction

/**
 * Goes through the DAO directly, so a missing database yields empty.
 */
class GetTagIdsByPromotionCoroutine(
    private val owner: EventDispatcher,
    private val promotionId: Int
) {
    // Falls back to an empty list when the database, its DAO or the result is missing
    suspend operator fun invoke() = owner.dataStore.database?.tagDao()
        ?.getTagIdsByPromotion(promotionId) ?: emptyList()
}
