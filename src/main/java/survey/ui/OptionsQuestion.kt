package survey.ui

/**
 * Used for both single and multiple choice. multiSelect tells them apart.
 */
data class OptionsQuestion(
    @JvmField val questionId: Long,
    @JvmField val title: String,
    @JvmField val subtitle: String?,
    @JvmField val options: ArrayList<OptionUiModel>,
    @JvmField val multiSelect: Boolean,
    @JvmField val media: MediaUiModel?,
    @JvmField val isRequired: Boolean,
) : RatingBase
