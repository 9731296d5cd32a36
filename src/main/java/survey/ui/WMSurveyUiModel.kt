package survey.ui

/**
 * pages is untyped, so callers must check each element's runtime type.
 */
data class WMSurveyUiModel(
    val surveyId: Long,
    val name: String?,
    val theme: WMSurveyThemeUiModel,
    val pages: ArrayList<Any>
)
