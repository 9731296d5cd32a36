package app.comment

/**
 * General settings for a survey.
 */
data class GeneralSurveySettings(
    val logoUrl: String? = null,
    val isFullPage: Boolean = false,
    val headerColor: String? = null,
    val enableThankYouPage: Boolean = false,
    val pages: Int = 3,
)
