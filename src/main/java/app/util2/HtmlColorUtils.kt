/*
 * Turns stored HTML into styled text and turns CSS colour strings into Android colour ints. Both
 * functions return a neutral value, an empty string or the caller's default, instead of failing on
 * blank or malformed input.
 */
package app.util2

import android.graphics.Color
import androidx.core.text.HtmlCompat

object HtmlColorUtils {
    @JvmStatic
    fun htmlToText(html: String?): CharSequence {
        if (html.isNullOrEmpty()) {
            return ""
        }
        var converted = html
        // Escaped markup is decoded twice: "&lt;b&gt;Hi&lt;/b&gt;" becomes "<b>Hi</b>", then bold
        // "Hi".
        if (html.contains("&lt;")) {
            // toString drops the spans from the first pass, so only the decoded markup is parsed
            // again below.
            converted = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        }
        return HtmlCompat.fromHtml(converted, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    fun parseColorOrDefault(default: Int, css: String): Int {
        if (css.isBlank()) {
            return default
        }
        val trimmed = css.trim()
        if (trimmed.startsWith("#")) {
            return runCatching { Color.parseColor(trimmed) }.getOrDefault(default)
        }
        // Only a hex fallback inside var() is used, so "var(--accent, #FF0000)" yields "#FF0000"
        // and a var() without one yields the default.
        val fallback = Regex("var\\(\\s*[^,]+,\\s*(#[0-9a-fA-F]{6,8})\\s*\\)")
            .find(trimmed)
            ?.groupValues
            ?.getOrNull(1)
            ?: return default
        // Color.parseColor throws on strings it rejects, such as "#abc", and runCatching turns
        // that into the default.
        return runCatching { Color.parseColor(fallback) }.getOrDefault(default)
    }
}

fun String?.htmlToText(): CharSequence = HtmlColorUtils.htmlToText(this)
