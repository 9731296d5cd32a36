package survey.ui

/**
 * How inline media of a question is shown.
 */
enum class MediaKind { IMAGE, VIDEO }
