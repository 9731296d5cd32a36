package app.comment

/**
 * DTO representing a question in a survey including options and metadata.
 */
internal data class WMQuestionDto(
    val answers: List<WMAnswerDto> = emptyList(),
    val highScoreText: String? = null,
    val id: Long? = null,
    val isRequired: Boolean? = null,
    val lowScoreText: String? = null,
    val questionIndex: Int? = null,
    val questionType: QuestionType? = null,
    val settings: WMQuestionSettingsDto? = null,
    val subTitle: String? = null,
    val title: String? = null
)
