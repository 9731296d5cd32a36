package app.comment

/**
 * DTO holding the title and description of a thank you page.
 */
data class ThankYouPageDto(
    @JvmField val title: String? = null,
    @JvmField val description: String? = null
)
