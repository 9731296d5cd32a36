package survey.ui

/**
 * Has no question id. The thank-you page is built as a bold Info.
 */
data class Info(
    val title: String,
    val subtitle: String?,
    val bold: Boolean,
    val media: WMSurveyMediaUiModel?,
) : RatingBase
