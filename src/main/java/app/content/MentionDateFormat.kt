/*
 * Pairs each stored date-format code, a digit string, with a named layout of day, month and year.
 */
package app.content

/**
 * Date format of a date mention (JSON "dataFormat").
 */
enum class MentionDateFormat(val code: String) {
    AUTO("0"),
    MM_DD_YYYY("1"),
    DD_MM_YYYY("2"),
    YYYY_MM_DD_SLASH("3"),
    YYYY_MM_DD_DASH("4"),
    MMMM_DD_YYYY("5"),
    DD_MMMM_YYYY("6"),
    DD_MMM_YYYY("7"),
}
