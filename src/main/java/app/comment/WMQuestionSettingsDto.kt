package app.comment

/**
 * DTO representing configuration settings for a specific question.
 */
data class WMQuestionSettingsDto(
    @JvmField val scale: String? = null,
    @JvmField val icon: IconSettingsDto? = null,
    @JvmField val multimediaSrc: String? = null,
    @JvmField val multimediaType: String? = null,
    @JvmField val comment: CommentSettings,
    @JvmField val boldTitle: String? = null,
    @JvmField val pageNumber: String? = null,
    @JvmField val alignment: String? = null,
    @JvmField val format: String? = null
)
