package app.comment

/**
 * DTO holding the title and description of a thank you page.
 */
internal data class ThankYouPageDto(
    val title: String? = null,
    val description: String? = null
)
