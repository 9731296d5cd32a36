package survey.ui

import app.comment.WMSurveyDto

/**
 * Immutable snapshot; changes go through copy so StateFlow emits a new value.
 */
data class SurveyState(
    @JvmField val survey: SurveyUiModel? = null,
    @JvmField val pageIndex: Int = 0,
    @JvmField val answers: Map<Long, Answer> = emptyMap(), // store answers here

    @JvmField val surveyDto: WMSurveyDto? = null
)
