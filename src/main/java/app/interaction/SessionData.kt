/*
 * One session: a random id and its start time from System.currentTimeMillis, made by
 * EventDispatcher.initSession.
 */
package app.interaction

data class SessionData(@JvmField val sessionStartedTimestamp: Long, @JvmField val sessionId: String) {
    /**
     * Another name for sessionStartedTimestamp, the value getSessionTime subtracts from the
     * current time.
     */
    val timestamp: Long get() = sessionStartedTimestamp

    /**
     * Hashes the same two fields equals compares, so equal instances hash alike.
     */
    override fun hashCode(): Int = sessionId.hashCode() * 31 + sessionStartedTimestamp.hashCode()

    override fun toString(): String =
        "WMSessionInfo(sessionId=$sessionId, sessionStartedTimestamp=$sessionStartedTimestamp)"
}
