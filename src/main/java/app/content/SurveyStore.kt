package app.content

/**
 * Clean-up of the texts of content widgets.
 */
internal object SurveyStore {
    /**
     * A missing text is shown as empty.
     */
    fun resolveText(text: String?): String = text?.let { normalizeText(it) } ?: ""

    /**
     * Non-breaking spaces become plain spaces so lines can wrap.
     */
    fun normalizeText(text: String): String = text.replace('\u00A0', ' ')
}
