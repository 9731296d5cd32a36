package app.element

/**
 * The matching options of one native search, taken from the description and its SearchConfig.
 */
class RenderContext(
    val text: String?,
    val skipId: Boolean,
    val useAccessibilityId: Boolean,
    val strictText: Boolean,
    val anyClass: Boolean,
    val pattern: String?,
)
