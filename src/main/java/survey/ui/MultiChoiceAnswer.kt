/*
 * Answer holding selected ids without duplicates, kept in insertion order.
 */
package survey.ui

data class MultiChoiceAnswer(
    @JvmField val selectedIds: LinkedHashSet<Long>
) : Answer()
