package app.interaction

/**
 * Only surveyId, the session the query is made in, is non-null; scope, question and answer may be
 * null.
 */
data class SurveySubmitQuery(
    val surveyId: String,
    val sessionScope: String?,
    val questionId: Int?,
    val answerValue: String?
) {
    val sessionId: String get() = surveyId
}
