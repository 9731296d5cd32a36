package survey.ui

/**
 * Built only from answers with an id. Answers without one are skipped.
 */
data class WMSurveyOptionUiModel(
    val id: Long,
    val title: String,
)
