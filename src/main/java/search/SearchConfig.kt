/*
 * Copies the finder's JSON flags into plain mutable fields once, at construction, so later changes
 * to the JSON are not seen.
 */
package search

import org.json.JSONObject

/**
 * How the native finder looks for a captured view, read from the step's "fe_flags": skip the
 * id, find by accessibility id only, require the text, accept any class, match the text against
 * a pattern. Without flags every option is off.
 */
class SearchConfig() {
    var skipId: Boolean = false
    var byAccessibilityId: Boolean = false
    var forceStrict: Boolean = false
    var anyClass: Boolean = false
    var pattern: String = ""

    constructor(flags: JSONObject) : this() {
        // A missing key gives the same value the no-argument constructor sets, so any flag left
        // out stays off.
        skipId = flags.optBoolean("IsIgnoreId", false)
        byAccessibilityId = flags.optBoolean("IsIdentifyByAccessibilityId", false)
        // forceStrict is read from the IsIdentifyByText key.
        forceStrict = flags.optBoolean("IsIdentifyByText", false)
        anyClass = flags.optBoolean("IsIgnoreClass", false)
        pattern = flags.optString("TextPattern", "")
    }
}
