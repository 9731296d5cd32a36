/*
 * Turns a raw date value into display text. parseDate reads epoch seconds or milliseconds, or a
 * string in one of DATE_PATTERNS. formatDate takes the locale from the session info, or else the
 * device default, and picks an output pattern by template code. Every formatter is forced onto a
 * Gregorian calendar. Input that cannot be parsed is returned unchanged.
 */
package app.content

import com.synotor.common.di.WMDI
import app.cache.SessionInfo
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

object DateFormatUtils {
    /**
     * Order matters because the first pattern that parses wins: "03/04/2024" is read month-first
     * and never reaches dd/MM/yyyy.
     */
    val DATE_PATTERNS = listOf(
        "MM/dd/yyyy",
        "dd/MM/yyyy",
        "yyyy/MM/dd",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd",
        "MMMM dd, yyyy",
        "dd MMMM yyyy",
        "dd-MMM-yyyy"
    )

    /**
     * Replaces the format's calendar with a Gregorian one in the default time zone, so locales
     * whose default calendar differs still show Gregorian years.
     */
    fun DateFormat.withGregorianCalendar(): DateFormat {
        calendar = GregorianCalendar(TimeZone.getDefault(), Locale.US)
        return this
    }

    fun formatDate(rawTemplate: Any?, value: String): String {
        val date = parseDate(value) ?: return value
        // runCatching covers a missing DI container or session. A tag such as "en_US" becomes
        // "en-US" for Locale.forLanguageTag, and blank values fall to the device locale.
        val locale = runCatching {
            WMDI.getOrNull()
                ?.get<SessionInfo>()
                ?.locale
                ?.replace('_', '-')
                ?.takeIf { it.isNotEmpty() }
        }.getOrNull()
            ?.let { Locale.forLanguageTag(it) }
            ?: Locale.getDefault()

        // The template is compared as a string, with null treated as "0". Any code that matches no
        // entry falls back to AUTO.
        val mode = MentionDateFormat.entries.find { it.code == (rawTemplate?.toString() ?: "0") }
            ?: MentionDateFormat.AUTO
        return when (mode) {
            MentionDateFormat.AUTO -> DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
                .withGregorianCalendar().format(date)
            MentionDateFormat.MM_DD_YYYY -> SimpleDateFormat("MM/dd/yyyy", locale).withGregorianCalendar().format(date)
            MentionDateFormat.DD_MM_YYYY -> SimpleDateFormat("dd/MM/yyyy", locale).withGregorianCalendar().format(date)
            MentionDateFormat.YYYY_MM_DD_SLASH -> SimpleDateFormat("yyyy/MM/dd", locale).withGregorianCalendar().format(date)
            MentionDateFormat.YYYY_MM_DD_DASH -> SimpleDateFormat("yyyy-MM-dd", locale).withGregorianCalendar().format(date)
            MentionDateFormat.MMMM_DD_YYYY -> SimpleDateFormat("MMMM dd, yyyy", locale).withGregorianCalendar().format(date)
            MentionDateFormat.DD_MMMM_YYYY -> SimpleDateFormat("dd MMMM yyyy", locale).withGregorianCalendar().format(date)
            MentionDateFormat.DD_MMM_YYYY -> SimpleDateFormat("dd-MMM-yyyy", locale).withGregorianCalendar().format(date)
        }
    }

    private fun parseDate(value: String): Date? {
        val numericValue = value.toLongOrNull()
        if (numericValue != null) {
            // Values below 10^12 are taken as seconds, so 1700000000 becomes 1700000000000 ms,
            // while larger values are already milliseconds.
            val millis = if (numericValue < 1_000_000_000_000L) numericValue * 1000 else numericValue
            return Date(millis)
        }

        // The numeric check runs on the untrimmed value, so " 123" is not numeric and goes on to
        // the text patterns.
        val cleanValue = value.trim()
        if (cleanValue.isEmpty()) return null

        for (pattern in DATE_PATTERNS) {
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = false
                    // Patterns ending in a literal Z are read as UTC; the other patterns use the
                    // default time zone.
                    if (pattern.endsWith("'Z'")) timeZone = TimeZone.getTimeZone("UTC")
                }.parse(cleanValue)
            }.getOrNull()
            if (parsed != null) return parsed
        }

        return null
    }
}
