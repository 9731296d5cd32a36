/*
 * Builds a string key per survey item from a type letter and the fields that affect its row.
 * SurveyAdapter.itemsKey joins these keys, so equal item lists give equal strings.
 */
package survey.ui

object SurveyItemKeys {

    fun itemKey(item: RatingBase): String = when (item) {

        is FreeTextQuestion -> "F:${item.questionId}"
        is InfoQuestion -> {
            buildString {
                append("I:")
                // Info items have no question id, so the key uses text hashes. A null subtitle
                // becomes 0, and null media is appended as "null".
                append(item.title.hashCode()).append(':')
                append(item.subtitle?.hashCode() ?: 0).append(':')
                append(item.bold).append(':')
                append(item.media?.url).append(':')
                append(item.media?.kind)
            }
        }

        is OptionsQuestion -> {
            "O:${item.questionId}:${item.multiSelect}:${item.options.joinToString(",") { optionKey(it) }}"
        }

        is RatingItem -> "R:${item.questionId}:${item.scale}:${item.media?.url}"
        is MarkQuestion -> "M:${item.questionId}:${item.range.first}:${item.range.last}"
        is BooleanQuestion -> "B:${item.questionId}:${item.media?.url}"
    }

    /**
     * Only the id is used, so changing an option's text leaves the key unchanged.
     */
    private fun optionKey(option: OptionUiModel): CharSequence {
        return option.optionId.toString()
    }

}
