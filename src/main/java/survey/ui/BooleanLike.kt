package survey.ui

/**
 * The mapper fills both colours from the question's icon settings.
 */
data class BooleanLike(
    val questionId: Long,
    val title: String,
    val subtitle: String?,
    val selectedColor: String?,
    val unselectedColor: String?,
    val media: WMSurveyMediaUiModel?,
    val isRequired: Boolean,
) : RatingBase
