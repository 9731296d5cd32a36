package app.comment

/**
 * Data transfer object representing a survey.
 */
data class WMSurveyDto(
    @JvmField val id: Long? = null,
    @JvmField val name: String? = null,
    @JvmField val settings: SurveySettings? = null,
    @JvmField val questions: List<WMQuestionDto> = emptyList()
)
