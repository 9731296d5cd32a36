/*
 * Turns a color string into one Android accepts, or null: blank input gives null, var(--name,
 * fallback) gives its trimmed fallback, and anything Color.parseColor rejects gives null.
 */
package survey.ui

import android.graphics.Color

object ColorUtils2 {
    fun resolveColor(raw: String?): String? {
        if (raw.isNullOrBlank()) return null

        var value = raw.trim()

        // Handle var(--color, #hex)
        if (value.startsWith("var(") && value.endsWith(")")) {
            val inside = value.substringAfter("var(").substringBeforeLast(")")
            // Limit 2 splits at the first comma only, so a fallback such as rgb(1,2,3) stays
            // whole.
            val parts = inside.split(',', limit = 2)

            // Format: var(--name, #hex)
            if (parts.size < 2) return null
            value = parts[1].trim()
            if (value.isEmpty()) return null
        }

        // Validate color
        return try {
            Color.parseColor(value) // throws if invalid
            value
        } catch (e: Throwable) {
            null
        }
    }
}
