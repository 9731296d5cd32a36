package survey.ui

/**
 * LinkedHashSet keeps selection order and drops duplicate option ids.
 */
data class MultiChoiceAnswer(
    val optionIds: LinkedHashSet<String>
) : Answer()
