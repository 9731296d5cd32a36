/*
 * Answer carrying one selected value as a plain string.
 */
package survey.ui

data class SingleChoiceAnswer(@JvmField val value: String) : Answer()
