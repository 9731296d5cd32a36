/*
 * Maps stored repetition codes to a typed value; only one code is known.
 */
package app.config

/**
 * Auto-start repetition of an experience, stored as its ASRep code.
 */
enum class RepetitionType(val type: String) {
    ONCE_PER_SESSION("oncePerSession");

    companion object {
        /**
         * Null for a code that is not known.
         */
        fun lookup(code: String): RepetitionType? = entries.firstOrNull { it.type == code }
    }
}
