/*
 * Copies the session's user fields at construction and writes them to JSON, together with the
 * shared tenantId and sessionId and a snapshot of the registry's user variables. Null optional
 * fields are omitted.
 */
package app.registry2

import app.cache.SessionInfo
import app.report.UserSourceType
import org.json.JSONObject

class UserInfoPayload(session: SessionInfo) {

    val userId: String? = session.systemGuid
    val euId: String? = session.appInfo?.endUserId
    val euIdSource: UserSourceType? = session.appInfo?.sourceType
    val language: String = session.currentLanguage.shortName
    val env: String? = session.environment
    val msaId: String? = session.locale

    fun toJson (): JSONObject {
        val json = JSONObject()

        userId?.let {
            json.put("uId", it)
        }

       euId?.let {
           // The end-user id is cut to at most its first 120 characters.
           json.put("euId", it.substring(0, it.length.coerceAtMost(120)))
       }

        tenantId?.let {
            json.put("tenantId", it)
        }

        msaId?.let {
            json.put("msaId", it)
        }

        json.put("language", language)

        // "test" in any case maps to 3; every other value, including null, maps to 0.
        val envNum = if (env?.lowercase() == "test") 3 else 0

        json.put("env", envNum)

        // The cache is copied under the registry lock so iteration runs on a snapshot.
        val userVars = synchronized(GlobalRegistry.instance){
            GlobalRegistry.cache.toMap()
        }
        if (userVars.isNotEmpty()) {
            val userVarsJson = JSONObject()
            for ((key, value) in userVars) {
                userVarsJson.put(key.value, value)
            }
            json.put("userVars", userVarsJson)
        }

        sessionId?.let {
            json.put("interactionGuid", it)
        }


         // The source is written by its string name unless it equals WMUserSourceTypeNA.
         if (euIdSource != UserSourceType.WMUserSourceTypeNA){
            json.put("euIdSource", euIdSource.toString())
        }


        return json
    }

    companion object {
        /**
         * Companion values are shared by every instance and read when toJson runs, not at
         * construction.
         */
        var tenantId: String? = null

        var sessionId: String? = null
    }
}
