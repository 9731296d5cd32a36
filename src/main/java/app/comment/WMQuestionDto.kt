package app.comment

/**
 * DTO representing a question in a survey including options and metadata.
 */
data class WMQuestionDto(
    @JvmField val answers: List<WMAnswerDto> = emptyList(),
    @JvmField val highScoreText: String? = null,
    @JvmField val id: Long? = null,
    @JvmField val isRequired: Boolean? = null,
    @JvmField val lowScoreText: String? = null,
    @JvmField val questionIndex: Int? = null,
    @JvmField val questionType: QuestionType? = null,
    @JvmField val settings: WMQuestionSettingsDto? = null,
    @JvmField val subTitle: String? = null,
    @JvmField val title: String? = null
)
