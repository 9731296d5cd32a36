package survey.ui

import app.comment.WMSurveyDto

/**
 * Holds both the raw DTO and the mapped UI model
 */
data class LoadedSurvey(
    val dto: WMSurveyDto,
    val ui: SurveyUiModel
)
