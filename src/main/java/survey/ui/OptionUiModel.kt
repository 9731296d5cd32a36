package survey.ui

/**
 * Built only from answers with an id. Answers without one are skipped.
 */
data class OptionUiModel(
    @JvmField val optionId: Long,
    @JvmField val title: String,
)
