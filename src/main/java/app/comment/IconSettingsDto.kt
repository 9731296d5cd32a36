package app.comment

/**
 * DTO representing the icon and styling text configurations.
 */
internal data class IconSettingsDto(
    val color: String? = null,
    val lineColor: String? = null,
    val type: String? = null,
    val unselectedColor: String? = null,
    val unselectedLineColor: String? = null
)
