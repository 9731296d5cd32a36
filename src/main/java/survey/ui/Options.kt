package survey.ui

/**
 * Used for both single and multiple choice. multiSelect tells them apart.
 */
data class Options(
    val questionId: Long,
    val title: String,
    val subtitle: String?,
    val options: ArrayList<WMSurveyOptionUiModel>,
    val multiSelect: Boolean,
    val media: WMSurveyMediaUiModel?,
    val isRequired: Boolean,
) : RatingBase
