package survey.ui

/**
 * rawType keeps the parsed type even when kind came from the URL extension.
 */
data class MediaUiModel(
    @JvmField val url: String,
    @JvmField val rawType: Int?,
    @JvmField val kind: MediaKind,
)
