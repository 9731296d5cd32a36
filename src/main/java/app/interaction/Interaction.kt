package app.interaction

/**
 * Only promotionId and actionType are required; every other field defaults to null.
 */
data class Interaction(
    val promotionId: Int,
    val actionType: String,
    val actionId: String? = null,
    val actionName: String? = null,
    val stepId: String? = null,
    val questionId: Int? = null,
    val answer: String? = null,
)
