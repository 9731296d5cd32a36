/*
 * EventDispatcher.getExperienceLevels runs this and returns the id-to-id-list map it yields.
 */
package app.interaction

class GetTagPromotionsCoroutine(private val owner: EventDispatcher) {
    /**
     * Calls getTagPromotions with no arguments and returns its result unchanged.
     */
    suspend operator fun invoke() = owner.dataStore.getTagPromotions()
}
