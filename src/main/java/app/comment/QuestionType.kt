/*
 * Maps survey question kinds to their numeric codes; fromValue turns a parsed code back into a
 * kind.
 */
package app.comment

/**
 * The question kinds a survey can hold. value is the JSON "QuestionType" code and code the number
 * sent as oType; both are the same number.
 */
enum class QuestionType(@JvmField val value: Int) {
    FREE_TEXT(1),
    SINGLE_CHOICE(2),
    MULTI_CHOICE(3),
    MARK(4),
    INFO(5),
    RATING(6),
    BOOLEAN(7);

    @JvmField
    val code: Int = value

    companion object : QuestionTypeCompanion()
}

/**
 * The companion of [QuestionType]; unknown or missing codes map to null.
 */
open class QuestionTypeCompanion {
    /**
     * Scans all seven entries; null matches none, so fromValue(null) gives null, as does
     * fromValue(8).
     */
    fun fromValue(value: Int?): QuestionType? = QuestionType.entries.firstOrNull { it.value == value }
}
