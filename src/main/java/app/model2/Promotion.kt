/*
 * Immutable record of one promotion: its ids, type, revision, content and settings strings.
 */
package app.model2

internal data class Promotion(
    @JvmField val uid: Int,
    @JvmField val promotionId: Int,
    @JvmField val deployableType: Int,
    @JvmField val revisionId: String,
    @JvmField val content: String,
    @JvmField val settings: String
)
