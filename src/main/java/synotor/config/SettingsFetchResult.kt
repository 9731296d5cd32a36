/*
 * Immutable result of a settings fetch: server and file URLs, the language list, an environment id
 * and an account id. Every field is nullable except languages. The class adds value equality, a
 * hash over every field in declaration order, and a printable form.
 */
package synotor.config

class SettingsFetchResult(
    val eventServer: String?,
    val configUrl: String?,
    val dataFileUrl: String?,
    val themeFileUrl: String?,
    val languages: List<Language>,
    val environmentId: Int?,
    val playerApiServer: String?,
    val playerServer: String?,
    val accountId: String?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SettingsFetchResult) return false
        if (eventServer != other.eventServer) return false
        if (configUrl != other.configUrl) return false
        if (dataFileUrl != other.dataFileUrl) return false
        if (themeFileUrl != other.themeFileUrl) return false
        // Languages are compared element by element, in order, through Language.equals, so the
        // same languages in another order make two results unequal.
        if (languages != other.languages) return false
        if (environmentId != other.environmentId) return false
        if (playerApiServer != other.playerApiServer) return false
        if (playerServer != other.playerServer) return false
        if (accountId != other.accountId) return false
        return true
    }

    override fun hashCode(): Int {
        // Each null field adds 0 before the next multiply by 31. Example: with every field null
        // and an empty list, the running value stays 0 until languages adds the empty list's hash
        // of 1. The four fields after it then raise it to 31^4 = 923521.
        var result = eventServer?.hashCode() ?: 0
        result = 31 * result + (configUrl?.hashCode() ?: 0)
        result = 31 * result + (dataFileUrl?.hashCode() ?: 0)
        result = 31 * result + (themeFileUrl?.hashCode() ?: 0)
        result = 31 * result + languages.hashCode()
        result = 31 * result + (environmentId?.hashCode() ?: 0)
        result = 31 * result + (playerApiServer?.hashCode() ?: 0)
        result = 31 * result + (playerServer?.hashCode() ?: 0)
        result = 31 * result + (accountId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "WMSettingsFetchResult(eventServer=$eventServer, configUrl=$configUrl, dataFileUrl=$dataFileUrl, themeFileUrl=$themeFileUrl, languages=$languages, environmentId=$environmentId, playerApiServer=$playerApiServer, playerServer=$playerServer, accountId=$accountId)"
    }
}
