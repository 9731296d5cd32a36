/*
 * Session identity and data center copied from the session for each entry.
 */
package app.logging2

data class UserInfo(
    val systemGuid: String,
    val userGuid: String,
    val env: String,
    val dataCenter: String,
    val sessionId: String
)
