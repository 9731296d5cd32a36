package app.comment

/**
 * Data transfer object representing a survey.
 */
data class WMSurveyDto(
    val id: Long? = null,
    val name: String? = null,
    val settings: SurveySettings? = null,
    val questions: List<WMQuestionDto> = emptyList()
)
