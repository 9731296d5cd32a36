/*
 * An object wrapper that forwards compute(a, b) to ViewHelper.levenshteinDistance.
 */
package app.util2

object EditDistance {
    fun compute(a: String, b: String): Int = ViewHelper.levenshteinDistance(a, b)
}
