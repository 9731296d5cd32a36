package app.comment

/**
 * DTO representing the icon and styling text configurations.
 */
data class IconSettingsDto(
    @JvmField val color: String? = null,
    @JvmField val lineColor: String? = null,
    @JvmField val type: String? = null,
    @JvmField val unselectedColor: String? = null,
    @JvmField val unselectedLineColor: String? = null
)
