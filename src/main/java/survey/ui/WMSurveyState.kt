package survey.ui

import app.comment.WMSurveyDto

/**
 * Immutable snapshot; changes go through copy so StateFlow emits a new value.
 */
data class WMSurveyState(
    val survey: WMSurveyUiModel? = null,
    val currentPageIndex: Int = 0,
    val selections: Map<Long, Answer?> = emptyMap(), // store answers here

    val surveyDto: WMSurveyDto? = null
)
