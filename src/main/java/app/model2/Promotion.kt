package app.model2

/**
 * Flat record in which content and settings are kept as raw strings.
 */
internal data class Promotion(
    val uid: Int,
    val promotionId: Int,
    val deployableType: Int,
    val revisionId: String,
    val content: String,
    val settings: String
)
