/*
 * Builds a permalink URL scheme by appending a system guid to a fixed prefix; for example, guid
 * abc gives com.synotor.api.abc.
 */
package com.synotor.api.permalink

object SynoTorPermalinks {
    /**
     * The URL scheme of the permalinks of one system.
     */
    @JvmStatic
    fun scheme(systemGuid: String): String = "com.synotor.api.$systemGuid"
}
