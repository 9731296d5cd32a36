package app.interaction

/**
 * Only sessionId, the session the query is made in, is non-null; scope, question and answer may be
 * null.
 */
data class SurveySubmitQuery(
    val sessionId: String,
    val sessionScope: String?,
    val questionId: Int?,
    val answerValue: String?
)
