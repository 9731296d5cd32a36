/*
 * Lists where an end-user id can come from, and offers a nullable lookup from stored text back to
 * a kind.
 */
package app.report

/**
 * Where the end-user id came from; toString is the event's "euIdSource" and what is stored.
 */
enum class UserSourceType(private val value: String) {
    WMUserSourceTypeNA("na"),
    WMUserSourceTypeCache("cache"),
    WMUserSourceTypeIdentifier("identifier"),
    WMUserSourceTypeGenerated("generated");

    override fun toString(): String = value

    companion object {
        /**
         * Lets Java callers write UserSourceType.fromValue(...) without going through Companion.
         */
        @JvmStatic
        fun fromValue(value: String?): UserSourceType? = fromName(value)
    }
}
