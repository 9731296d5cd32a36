package survey.ui

/**
 * One PageInfo per page, in display order.
 */
data class SurveyUiModel(
    @JvmField val id: Long,
    @JvmField val title: String?,
    @JvmField val theme: SurveyThemeUiModel,
    @JvmField val pages: List<PageInfo>
)
