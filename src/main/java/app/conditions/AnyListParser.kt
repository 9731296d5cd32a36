/*
 * Reads a condition value written as Any("a","b") into its quoted items so a predicate can be
 * tested against them. Any other value counts as one item.
 */
package app.conditions

object AnyListParser {
    @JvmField
    val splitRegex = Regex("\"([^\"]*)\"")

    fun parse(raw: String?): List<String> {
        if (raw == null) return emptyList()
        return try {
            var value = raw.trim()
            value = value.replace("&quot;", "\"")
            if (!value.startsWith("Any(") || !value.endsWith(")")) {
                return listOf(raw)
            }
            // Drops the four-character "Any(" and the final ")", so Any("x","y") leaves "x","y".
            val inner = value.substring(4, value.length - 1)
            if (inner.isBlank()) return emptyList()
            val matches = splitRegex.findAll(inner)
                .map { it.groupValues[1] }
                .toList()
            if (matches.isNotEmpty()) matches else listOf(raw)
        } catch (e: Exception) {
            listOf(raw)
        }
    }

    @JvmStatic
    fun anyMatch(tester: (String) -> Boolean, raw: String?): Boolean {
        return parse(raw).any(tester)
    }

    @JvmStatic
    fun noneMatch(tester: (String) -> Boolean, raw: String?): Boolean {
        // A null value gives false here, and anyMatch also gives false for null, through its empty
        // list.
        if (raw == null) return false
        return parse(raw).none(tester)
    }
}
