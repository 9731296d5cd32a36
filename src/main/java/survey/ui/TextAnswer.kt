/*
 * Answer carrying its response as one plain string value.
 */
package survey.ui

data class TextAnswer(@JvmField val value: String) : Answer()
