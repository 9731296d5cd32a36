package survey.ui

/**
 * The mapper always sets range to 1..10, regardless of source settings.
 */
data class MarkQuestion(
    @JvmField val questionId: Long,
    @JvmField val title: String,
    @JvmField val subtitle: String?,
    @JvmField val range: IntRange,
    @JvmField val lowScoreText: String?,
    @JvmField val highScoreText: String?,
    @JvmField val media: MediaUiModel?,
    @JvmField val isRequired: Boolean,
) : RatingBase
