/*
 * Pieces of a permalink after its scheme, path and query are split.
 */
package app.util.sync

internal data class ParsedPermalink(
    val systemGuid: String,
    val version: String?,
    val action: String?,
    val params: Map<String, String>,
)
