package survey.ui

/**
 * Both values are nullable, so callers need their own fallbacks.
 */
data class WMSurveyThemeUiModel(
    val headerColor: String?,
    val logoUrl: String?
)
