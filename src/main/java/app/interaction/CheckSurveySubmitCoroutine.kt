/*
 * EventDispatcher.checkSurveySubmit builds one per call and runs it off the main thread, returning
 * the store's Boolean answer for the promotion and query.
 */
package app.interaction

class CheckSurveySubmitCoroutine(
    private val owner: EventDispatcher,
    private val promotionId: Int,
    private val query: SurveySubmitQuery
) {
    /**
     * The promotion id and query are fixed at construction; user context comes from owner.
     */
    suspend operator fun invoke() = owner.dataStore.checkSurveySubmit(
        promotionId,
        owner.userId,
        owner.customerId,
        owner.environment,
        query
    )
}
