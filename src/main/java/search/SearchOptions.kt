/*
 * Holds the hybrid lookup flags, with defaults equal to those of the flag-less constructor, so a
 * key missing from fe_flags behaves as if no flags were given.
 */
package search

import org.json.JSONObject

/**
 * Option flags for a hybrid (web, Compose) element lookup, read from the step's "fe_flags". The
 * defaults are those of ElemDescriptor's option template: ignore the id, do not identify by text,
 * do not ignore the text.
 */
class SearchOptions() {
    var isIgnoreId: Boolean = true
    var isIdentifyByText: Boolean = false
    var isIgnoreText: Boolean = false

    /** The same flag as [isIgnoreText]. */
    val ignoreText: Boolean get() = isIgnoreText

    constructor(flags: JSONObject) : this() {
        // IsIgnoreId defaults to true, so a missing key means the id is ignored; SearchConfig
        // reads the same key with a default of false.
        isIgnoreId = flags.optBoolean("IsIgnoreId", true)
        isIdentifyByText = flags.optBoolean("IsIdentifyByText", false)
        isIgnoreText = flags.optBoolean("IsIgnoreText", false)
    }
}
