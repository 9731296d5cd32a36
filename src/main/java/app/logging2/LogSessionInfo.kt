package app.logging2

/**
 * The session a remote log entry belongs to; copied into each entry's UserInfo.
 */
data class LogSessionInfo(
    val sessionId: String,
    val systemGuid: String,
    val env: String,
    val dataCenter: String,
    val userGuid: String
)
