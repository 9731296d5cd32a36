package survey.ui

/**
 * The mapper fills both colours from the question's icon settings.
 */
data class BooleanQuestion(
    @JvmField val questionId: Long,
    @JvmField val title: String,
    @JvmField val subtitle: String?,
    @JvmField val selectedColor: String?,
    @JvmField val unselectedColor: String?,
    @JvmField val media: MediaUiModel?,
    @JvmField val isRequired: Boolean,
) : RatingBase
