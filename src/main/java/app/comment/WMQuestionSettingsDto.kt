package app.comment

/**
 * DTO representing configuration settings for a specific question.
 */
internal data class WMQuestionSettingsDto(
    val scale: String? = null,
    val icon: IconSettingsDto? = null,
    val multimediaSrc: String? = null,
    val multimediaType: String? = null,
    val comment: CommentSettings,
    val boldTitle: String? = null,
    val pageNumber: String? = null,
    val alignment: String? = null,
    val format: String? = null
)
