/*
 * Reads CSS custom properties from a stylesheet's :root block, resolves var() references among
 * them, and uses the result to rewrite string values inside a JSON design tree in place. The
 * constructor fills variables once. fixVisualDesign then makes two passes over the same
 * JSONObject. The resolve pass rewrites each known var(--name) as var(--name, value) and records
 * font-family fallbacks in fontFamilies. The replace pass runs only when that map is non-empty and
 * swaps fallback text for the actual value in strings without var(. Strings that are themselves
 * JSON objects or arrays are parsed, walked recursively and re-serialized.
 */
package synotor.config

import android.util.Log
import app.model3.MenuBranding
import org.json.JSONArray
import org.json.JSONObject

class ThemeMapper(css: String) {

    /**
     * Variable values with references resolved, looked up by name without the leading "--";
     * assigned once in init.
     */
    val variables: Map<String, String>
    var branding: MenuBranding? = null
    /**
     * Maps a fallback font text to the variable's actual value; filled during the resolve pass,
     * read by replaceInString and cleared at the start of each fixVisualDesign call.
     */
    val fontFamilies = mutableMapOf<String, String>()

    companion object {
        private val TOP_VAR_NAME = Regex("^var\\(--([\\w_-]+)")

        // Each reference is looked up first in the already resolved vars, then in the raw cssVars,
        // and is otherwise kept as written; the result is resolved again one level deeper. For
        // example, with a = "var(--b)" and b = "red", a becomes "red". An unknown name keeps its
        // var( text, so recursion continues until depth exceeds 10 and then returns.
        fun resolveVars(pattern:Regex, cssVars:Map<String,String>, vars:Map<String,String>, value:String, depth:Int):String {
            // Depth limit guards against cyclic variable references
            if (depth > 10 || !value.contains("var("))
                return value
            return pattern.replace(value) { m ->
                val varName = m.groupValues[1]
                val resolved = vars[varName] ?: cssVars[varName] ?: m.value
                resolveVars(pattern, cssVars, vars, resolved, depth + 1)
            }
        }
    }

    init {
        val cssVars: MutableMap<String, String> = mutableMapOf()
        // Only the first :root block is read, and [^}]* ends it at its first '}'.
        val rootRegex = Regex(":root\\s*\\{([^}]*)\\}")
        val rootMatch = rootRegex.find(css)
        if (rootMatch != null) {
            val entryRegex = Regex("")
            for (e in entryRegex.findAll(rootMatch.groupValues[1])) {
                val name = e.groupValues[1].trim()
                val value = e.groupValues[2].trim()
                    .removeSurrounding("\"")
                    .removeSurrounding("'")
                // A name declared twice keeps its last value.
                cssVars[name] = value
            }
        }

        val resolved: MutableMap<String, String> = mutableMapOf()
        // The pattern needs ')' directly after the name, so a reference that carries its own
        // fallback, such as var(--a, x), is left unresolved.
        val varRegex = Regex("var\\(--([\\w_-]+)\\)")
        // mutableMapOf keeps insertion order, so a reference to an earlier declaration uses its
        // resolved value, while a reference to a later one starts from the raw value and is
        // resolved recursively.
        for ((name, value) in cssVars) {
            resolved[name] = resolveVars(varRegex, cssVars, resolved, value, 0)
        }

        variables = resolved
    }

    /**
     * Runs one regex per known variable over the text, and each match is rewritten by
     * rewriteFontFamilyVar; text without "var(" is returned unchanged at once.
     */
    fun replaceVariables(text: String): String {
        if (!text.contains("var(")) {
            return text
        }

        var value = text
        for ((varName, varValue) in variables) {
            val escapedVarName = Regex.escape(varName)
            // Rewrite each reference as var(--varName, resolvedValue),
            // recording font-family fallbacks along the way
            val regex = Regex("var\\(--$escapedVarName" + "")
            value = regex.replace(value) { match ->
                rewriteFontFamilyVar(varName, varValue, match)
            }
        }
        return value
    }

    /**
     * Always returns var(--name, value) as the replacement. For names containing font_family,
     * group 1 of the match, when it exists and is non-blank and differs from the actual value, is
     * recorded as a fallback.
     */
    fun rewriteFontFamilyVar(
        varName: String,
        varValue: String,
        match: MatchResult
    ): kotlin.CharSequence {
        // Track font-family variables by name
        if (varName.contains("font_family")) {
            // If a fallback exists in the placeholder, record mapping fallback -> actual value
            val fallback = match.groupValues.getOrNull(1)?.trim()?.trim(*charArrayOf())
            val actual = varValue.trim().trim(*charArrayOf())
            if (!fallback.isNullOrBlank() && fallback != actual) {
                fontFamilies[fallback] = actual
            }
        }

        // Emit var(--name, value) so later logic can see the resolved value
        return "var(--$varName, $varValue)"
    }

    /**
     * "--foo" gives variables["foo"]; null gives null, and an unknown name or text without the
     * "--" prefix is returned as passed in, untrimmed.
     */
    fun lookupVariable(text: String?): String? {
        if (text == null) return null
        val trimmed = text.trim()

        // If it's a var reference like "--foo"
        if (trimmed.startsWith("--")) {
            val varName = trimmed.removePrefix("--")
            val resolved = variables[varName]
            if (resolved != null) return resolved
        }

        return text
    }

    /**
     * Errors are logged and swallowed, so the tree may be left partly rewritten.
     */
    fun fixVisualDesign(visualDesign: org.json.JSONObject) {
        try {
            // Reset any previously tracked font families for this call
            fontFamilies.clear()
            resolveObject(visualDesign)
            // Only replace if we actually discovered font-family fallbacks
            if (fontFamilies.isNotEmpty()) {
                replaceInObject(visualDesign)
            }
        } catch (e: Exception) {
            Log.e("ThemeMapper", "fixVisualDesign failed: ${e.message}")
        }
    }

    fun resolveObject(obj: JSONObject) {
        // Keys are copied to a list first, so the put calls inside the loop do not disturb the
        // iteration.
        for (key in obj.keys().asSequence().toList()) {
            // If the key itself is a var token like "var(--font_family)" map to the underlying value
            if (key.startsWith("var(--")) {
                // The name runs up to the first ')' or ','; for example "var(--font_family,
                // Arial)" gives font_family, and the value under that key is replaced before being
                // processed below.
                val inner = key.removePrefix("var(--").substringBefore(")").substringBefore(",").trim()
                val mapped = variables[inner]
                if (mapped != null) {
                    // put the mapped value under the same key
                    obj.put(key, mapped)
                }
            }

            val value = obj.get(key)

            when (value) {
                is JSONObject -> {
                    resolveObject(value)
                }
                is JSONArray -> {
                    resolveArray(value)
                }
                is String -> {
                    val resolved = resolveString(value)
                    // Only changed strings are written back.
                    if (resolved != value) {
                        obj.put(key, resolved)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Applies the same rules as resolveObject, by index.
     */
    fun resolveArray(arr: JSONArray) {
        for (i in 0 until arr.length()) {
            when (val value = arr.get(i)) {
                is JSONObject -> {
                    resolveObject(value)
                }
                is JSONArray -> {
                    resolveArray(value)
                }
                is String -> {
                    val resolved = resolveString(value)
                    if (resolved != value) {
                        arr.put(i, resolved)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * The trimmed text only decides whether to try JSON parsing; the untrimmed value is parsed.
     * Text that fails to parse falls through to replaceVariables. Nested JSON is re-serialized by
     * toString, so its formatting may change.
     */
    fun resolveString(value: String): String {
        var trimmed = value.trim()

        // If the string itself is JSON, parse and resolve it as JSON
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            try {
                val inner = JSONObject(value)
                resolveObject(inner)
                return inner.toString()
            } catch (_: Exception) { /* ignore parse errors */ }
        }

        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            try {
                val innerArr = JSONArray(value)
                resolveArray(innerArr)
                return innerArr.toString()
            } catch (_: Exception) { /* ignore parse errors */ }
        }

        return replaceVariables(value)
    }

    /**
     * Mirrors resolveObject for the replace pass and writes back only changed strings.
     */
    fun replaceInObject(obj: JSONObject) {
        for (key in obj.keys().asSequence().toList()) {
            val value = obj.get(key)

            when (value) {
                is JSONObject -> {
                    replaceInObject(value)
                }
                is JSONArray -> {
                    replaceInArray(value)
                }
                is String -> {
                    val replaced = replaceInString(value)
                    if (replaced != value) {
                        obj.put(key, replaced)
                    }
                }
                else -> {} // numbers, booleans, null — leave as-is
            }
        }
    }

    fun replaceInArray(arr: JSONArray) {
        for (i in 0 until arr.length()) {
            when (val value = arr.get(i)) {
                is JSONObject -> {
                    replaceInObject(value)
                }
                is JSONArray -> {
                    replaceInArray(value)
                }
                is String -> {
                    val replaced = replaceInString(value)
                    if (replaced != value) {
                        arr.put(i, replaced)
                    }
                }
                else -> {} // numbers, booleans, null — leave as-is
            }
        }
    }

    fun replaceInString(value: String): String {
        val trimmed = value.trim()

        // If the string itself is JSON, parse and replace it as JSON
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            try {
                val inner = JSONObject(value)
                replaceInObject(inner)
                return inner.toString()
            } catch (_: Exception) { /* ignore parse errors */ }
        }

        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            try {
                val innerArr = JSONArray(value)
                replaceInArray(innerArr)
                return innerArr.toString()
            } catch (_: Exception) { /* ignore parse errors */ }
        }

        // After the resolve pass, rewritten references still contain "var(", so only strings
        // without it are touched. The replacement is plain substring replacement: with {"Arial" →
        // "Roboto"}, "Arial, sans" becomes "Roboto, sans", and Arial inside a longer word changes
        // too.
        var result = value
        if (!result.contains("var(")) {
            for ((fallback, actual) in fontFamilies) {
                // replace occurrences of the fallback (as found in var(--..., fallback)) with the actual value
                result = result.replace(fallback, actual)
            }
        }
        return result
    }
}
