package app.interaction

class CheckPageCoroutine(
    private val owner: EventDispatcher,
    private val position: Int,
    private val options: SurveySubmitQuery
) {
    /**
     * Position and options are fixed at construction; user context comes from owner.
     */
    suspend operator fun invoke() = owner.dataStore.checkSurveySubmit(
        position,
        owner.userId,
        owner.projectId,
        owner.locale,
        options
    )
}
