package survey.ui

/**
 * rawType keeps the parsed type even when kind came from the URL extension.
 */
data class WMSurveyMediaUiModel(
    val url: String,
    val rawType: Int?,
    val kind: MediaKind,
)
