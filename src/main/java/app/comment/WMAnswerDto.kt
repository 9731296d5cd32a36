package app.comment

/**
 * DTO representing a possible answer option for a question.
 */
data class WMAnswerDto(
    @JvmField val answerIndex: Int? = null,
    @JvmField val id: Long? = null,
    @JvmField val subTitle: String? = null,
    @JvmField val surveyQuestionId: Long? = null,
    @JvmField val title: String? = null,
)
