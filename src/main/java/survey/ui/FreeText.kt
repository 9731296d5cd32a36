package survey.ui

/**
 * The mapper never sets hint, so it stays null unless set elsewhere.
 */
data class FreeText(
    val questionId: Long,
    val title: String,
    val subtitle: String?,
    val hint: String? = null,
    val media: WMSurveyMediaUiModel?,
    val isRequired: Boolean,
) : RatingBase
