package survey.ui

/**
 * The mapper never sets hint, so it stays null unless set elsewhere.
 */
data class FreeTextQuestion(
    @JvmField val questionId: Long,
    @JvmField val title: String,
    @JvmField val subtitle: String?,
    @JvmField val hint: String? = null,
    @JvmField val media: MediaUiModel?,
    @JvmField val isRequired: Boolean,
) : RatingBase
