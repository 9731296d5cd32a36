package app.interaction

/**
 * Only sessionId is non-null; scope, question and answer may be null.
 */
data class WMSurveySubmitQuery(
    val sessionId: String,
    val sessionScope: String?,
    val questionId: Int?,
    val answerValue: String?
)
