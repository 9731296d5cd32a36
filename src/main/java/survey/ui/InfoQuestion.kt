package survey.ui

/**
 * Has no question id. The thank-you page is built as a bold Info.
 */
data class InfoQuestion(
    @JvmField val title: String,
    @JvmField val subtitle: String?,
    @JvmField val bold: Boolean,
    @JvmField val media: MediaUiModel?,
) : RatingBase
