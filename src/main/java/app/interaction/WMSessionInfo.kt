package app.interaction

data class WMSessionInfo(val sessionStartedTimestamp: Long, val sessionId: String) {
    /**
     * Hashes the same two fields equals compares, so equal instances hash alike.
     */
    override fun hashCode(): Int = sessionId.hashCode() * 31 + sessionStartedTimestamp.hashCode()

    override fun toString(): String =
        "WMSessionInfo(sessionId=$sessionId, sessionStartedTimestamp=$sessionStartedTimestamp)"
}
