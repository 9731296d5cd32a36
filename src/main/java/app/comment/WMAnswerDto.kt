package app.comment

/**
 * DTO representing a possible answer option for a question.
 */
internal data class WMAnswerDto(
    val answerIndex: Int? = null,
    val id: Long? = null,
    val subTitle: String? = null,
    val surveyQuestionId: Long? = null,
    val title: String? = null,
)
