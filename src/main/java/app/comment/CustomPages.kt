package app.comment

/**
 * The custom pages of a survey; only the thank-you page is known.
 */
data class CustomPages(
    @JvmField val thankYouPage: ThankYouPageDto?
)
