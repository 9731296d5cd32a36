package survey.ui

/**
 * Both values are nullable, so callers need their own fallbacks.
 */
data class SurveyThemeUiModel(
    @JvmField val headerColor: String?,
    @JvmField val logoUrl: String?
)
