package survey.ui

/**
 * The mapper always sets range to 1..10, regardless of source settings.
 */
data class Mark(
    val questionId: Long,
    val title: String,
    val subtitle: String?,
    val range: IntRange,
    val lowScoreText: String?,
    val highScoreText: String?,
    val media: WMSurveyMediaUiModel?,
    val isRequired: Boolean,
) : RatingBase
