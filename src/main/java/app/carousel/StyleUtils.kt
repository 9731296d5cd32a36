/*
 * Converts styling data from content widget trees into Android values: ARGB color ints, pixel
 * sizes, font sizes and typefaces. Most parsers first pass the raw string through the node's
 * resolveVar, then try rgba, rgb, var or hex parsing or name-based guesses, returning null, 0 or a
 * default instead of throwing. resolveTypeface ties the font helpers together: it finds a font
 * style on the node or its ancestors, combines it with Quill bold and italic flags, normalizes the
 * family through resolveFontFamily and passes the result to loadTypeface. The object keeps no
 * mutable state, so its calls need no particular order.
 */
package app.carousel

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import app.style.FontStyle
import app.content.NodeType
import app.content.RichTextBlock
import app.content.WidgetObject
import com.synotor.sdk.R

internal object StyleUtils {
    internal val TAG = ElementViewBuilder::class.java.name

    /**
     * Walks from the node itself up through each parent and returns the first non-null style.font,
     * or null when no node on the chain has one.
     */
    fun resolveStyle(node: RichTextBlock): FontStyle? {
        return generateSequence(node as WidgetObject) { child -> child.parent }
            .mapNotNull { it.style?.font }
            .firstOrNull()
    }

    /**
     * Depth-first search that is true when this node or any descendant at any depth has type
     * SLIDER; recursion depth equals the tree depth.
     */
    fun containsFlexCarousel(node: WidgetObject): Boolean {
        if (node.type == NodeType.SLIDER) return true
        val children = node.children
        if (children.isEmpty()) return false
        return children.any { containsFlexCarousel(it) }
    }

    /**
     * Takes the text between the first "(" and the last ")" and needs at least four
     * comma-separated parts, ignoring any extras; e.g. "rgba(255, 0, 0, 0.5)" gives alpha (0.5 *
     * 255).toInt() = 127.
     */
    fun parseRgbaColor(raw: String): Int? {
        val inner = raw.substringAfter("(").substringBeforeLast(")")
        val parts = inner.split(",").map { it.trim() }
        if (parts.size < 4) return null
        // Channels must be integers, so "12.5" returns null, while out-of-range values are
        // clamped, e.g. "300" becomes 255 and "-4" becomes 0.
        val r = parts[0].toIntOrNull()?.coerceIn(0, 255) ?: return null
        val g = parts[1].toIntOrNull()?.coerceIn(0, 255) ?: return null
        val b = parts[2].toIntOrNull()?.coerceIn(0, 255) ?: return null
        val a = parts[3].toFloatOrNull() ?: return null
        val alphaInt = (a.coerceIn(0f, 1f) * 255f).toInt()
        return Color.argb(alphaInt, r, g, b)
    }

    /**
     * Same parsing as parseRgbaColor with only three channels, so the color is fully opaque.
     */
    fun parseRgbColor(raw: String): Int? {
        val inner = raw.substringAfter("(").substringBeforeLast(")")
        val parts = inner.split(",").map { it.trim() }
        if (parts.size < 3) return null
        val r = parts[0].toIntOrNull()?.coerceIn(0, 255) ?: return null
        val g = parts[1].toIntOrNull()?.coerceIn(0, 255) ?: return null
        val b = parts[2].toIntOrNull()?.coerceIn(0, 255) ?: return null
        return Color.rgb(r, g, b)
    }

    /**
     * Checks direct children only and returns the first SHAPE child whose key starts with
     * "border-" or whose name contains "border" in any case. The return inside the inlined forEach
     * exits the whole function.
     */
    @JvmStatic
    fun findBorderNode(node: WidgetObject): WidgetObject? {
        node.children.forEach { child ->
            if (child.type != NodeType.SHAPE) return@forEach
            val key = child.key
            if (key?.startsWith("border-") == true || (child.name?.contains("Border", ignoreCase = true) == true)) {
                return child
            }
        }
        return null
    }

    /**
     * Reads the attributes of the first Quill op only, so formatting on later ops does not count.
     */
    fun hasStyleFlag(node: RichTextBlock, flag: String): Boolean {
        val quillDoc = node.contentExtra?.quill ?: return false
        val firstInsert = quillDoc.ops?.firstOrNull() ?: return false
        val raw = when (flag) {
            "bold" -> firstInsert.attributes?.bold
            "italic" -> firstInsert.attributes?.italic
            "underline" -> firstInsert.attributes?.underline
            else -> null
        } ?: return false
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return false
        // When resolveVar returns null the value becomes empty and the flag is false; e.g. a bold
        // value of "700" is true but "600" is false.
        val resolved = node.resolveVar(trimmed) ?: ""
        val lower = resolved.lowercase()
        return when (flag) {
            "bold" -> lower == "bold" || lower == "true" || lower == "700" || lower == "800" || lower == "900"
            "underline" -> lower == "underline" || lower == "true"
            "italic" -> lower == "italic" || lower == "true" || lower == "1"
            else -> false
        }
    }

    /**
     * Order matters: blank gives null and the literal "transparent" (case-sensitive) gives
     * Color.TRANSPARENT before variable resolution. A null node or a null resolveVar result keeps
     * the trimmed text.
     */
    @JvmStatic
    fun parseColor(raw: String?, node: WidgetObject?): Int? {
        if (raw.isNullOrBlank()) return null
        val trimmed = raw.trim()
        if (trimmed == "transparent") return Color.TRANSPARENT
        val resolved = node?.resolveVar(trimmed) ?: trimmed
        return try {
            when {
                resolved.startsWith("var(") -> parseVarColor(resolved)
                resolved.startsWith("rgba(", ignoreCase = true) -> parseRgbaColor(resolved)
                resolved.startsWith("rgb(", ignoreCase = true) -> parseRgbColor(resolved)
                else -> Color.parseColor(resolved)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Uses only the fallback after the first comma: "var(--primary, #FF0000)" gives the color for
     * "#FF0000". Without a fallback, or with one Color.parseColor rejects, the result is null.
     */
    fun parseVarColor(raw: String?): Int? {
        if (raw.isNullOrBlank()) return null
        val trimmed = raw.trim()
        if (!trimmed.startsWith("var(") || !trimmed.endsWith(")")) return null
        val inner = trimmed.substringAfter("var(").substringBeforeLast(")")
        // The limit of 2 keeps any further commas inside the fallback text.
        val parts = inner.split(',', limit = 2)
        if (parts.size < 2) return null
        val color = parts[1].trim()
        if (color.isBlank()) return null
        return try {
            Color.parseColor(color)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    fun toPixels(context: Context, value: String?, node: WidgetObject? = null, preferVisibleStroke: Boolean = false): Int {
        if (value.isNullOrBlank()) return 0
        val resolved = node?.resolveVar(value) ?: value
        // Strips everything but digits, '.', '+' and '-', so "12px" becomes "12" and "1.5em"
        // becomes "1.5"; a result such as "1-2" fails toFloatOrNull and returns 0.
        val digits = Regex("[^0-9.+-]").replace(resolved.trim(), "")
        if (digits.isBlank()) return 0
        val number = digits.toFloatOrNull() ?: return 0
        // Scales by density and truncates, e.g. "12" at density 2.75 gives 33px. A value of 0.3 at
        // density 3 gives 0, and preferVisibleStroke raises that to 2.
        val px = (context.resources.displayMetrics.density * number).toInt()
        // Positive sizes are kept at least 2px wide when requested
        return if (preferVisibleStroke && number > 0f) px.coerceAtLeast(2) else px
    }

    /**
     * Truncates toward zero, e.g. 10dp at density 2.75 gives 27px.
     */
    fun dpToPx(context: Context, dp: Number): Int = (dp.toFloat() * context.resources.displayMetrics.density).toInt()

    /**
     * Null, non-numeric strings and any type other than Number or String all yield 1f.
     */
    fun toFloatValue(value: Any?): Float {
        if (value == null) return 1f
        if (value is Number) return value.toFloat()
        if (value is String) return value.trim().toFloatOrNull() ?: 1f
        return 1f
    }

    /**
     * Multiplies the color's existing alpha instead of replacing it: 0x80FF0000 with 0.5 gives
     * alpha 64, i.e. 0x40FF0000, and factors above 1 are clamped at 255.
     */
    fun withAlpha(color: Int, alpha: Float): Int {
        val baseAlpha = Color.alpha(color)
        val scaled = (baseAlpha * alpha).toInt().coerceIn(0, 255)
        return (color and 0x00FFFFFF) or (scaled shl 24)
    }

    /**
     * Blank input yields 12f.
     */
    fun parseFontSize(value: String, node: RichTextBlock? = null): Float {
        if (value.isBlank()) return 12f
        val trimmed = value.trim()
        
        // First resolve any CSS variables if possible
        val resolved = node?.resolveVar(trimmed) ?: trimmed
        
        // A bare number is taken as-is, e.g. "18" gives 18f.
        resolved.toFloatOrNull()?.let { return it }
        val unitRegex = Regex("(\\d+(?:\\.\\d+)?)px", RegexOption.IGNORE_CASE)
        // Takes the first "<number>px" found anywhere in the string, e.g. "16px" gives 16f; other
        // units such as "1.5rem" fall through to the name mapping.
        unitRegex.find(resolved)?.groupValues?.getOrNull(1)?.toFloatOrNull()?.let { return it }
        
        // If it was a var() and we couldn't resolve it, try to infer from name
        if (resolved.startsWith("var(", ignoreCase = true)) {
            val name = resolved.substringAfter("var(", "").substringBefore(")", "").substringBefore(",", "").trim().lowercase()
            when {
                name.contains("title_large") || name.contains("typography_title_large") || name.contains("large_font_size") -> return 24f
                name.contains("title_medium") || name.contains("typography_title_medium") || name.contains("medium_font_size") || name.contains("title") -> return 20f
                name.contains("title_small") || name.contains("typography_title_small") || name.contains("small_font_size") || name.contains("subtitle") || name.contains("body_large") -> return 16f
                name.contains("body_medium") || name.contains("body") || name.contains("button_text") -> return 14f
                name.contains("body_small") || name.contains("button_text_small") -> return 12f
            }
        }
        
        // Semantic Mapping based on common keys or lowercased string types
        val lower = trimmed.lowercase()
        // Uses the unresolved trimmed text, not the resolved value, and anything unmatched gives
        // 12f.
        return when {
            lower.contains("title_large") || lower == "large" -> 24f
            lower.contains("title_medium") || lower == "medium" || lower.contains("title") -> 20f
            lower.contains("title_small") || lower == "small" || lower.contains("subtitle") -> 16f
            lower.contains("body") || lower.contains("button_text") -> 14f
            else -> 12f
        }
    }

    /**
     * Family matching is a case-sensitive contains, which is why resolveTypeface lowercases the
     * family first. Poppins and Proxima have only regular and bold resources; italic for them
     * comes from the Typeface.create step at the end.
     */
    fun loadTypeface(context: Context, family: String, isBold: Boolean, isItalic: Boolean): Typeface? {
        val fontResId = when {
            family.contains("poppins") -> if (isBold) R.font.poppins_bold else R.font.poppins_regular
            family.contains("proxima") -> if (isBold) R.font.proxima_nova_bold else R.font.proximanova_regular
            family.contains("courier") -> when {
                isBold && isItalic -> R.font.courier_bolditalic
                isBold -> R.font.courier_bold
                isItalic -> R.font.courier_italic
                else -> R.font.courier_regular
            }
            family.contains("opensans") -> when {
                isBold && isItalic -> R.font.opensans_bolditalic
                isBold -> R.font.opensans_bold
                isItalic -> R.font.opensans_italic
                else -> R.font.opensans_regular
            }
            else -> null
        }

        // Families without a bundled resource try resources and assets by name, e.g. "synotor-Open
        // Sans" bold normalizes to "open_sans" and tries "open_sans_bold", "open_sansbold", then
        // "open_sans".
        val baseFont = if (fontResId != null) ResourcesCompat.getFont(context, fontResId)
            else run {
                val normalized = family
                    .removePrefix("synotor-")
                    .removePrefix("synotor_")
                    .replace(" ", "_")
                    .replace("-", "_")
                    .lowercase()
                val styleSuffix = when {
                    isBold && isItalic -> listOf("_bolditalic", "_bold_italic", "bolditalic", "bold_italic")
                    isBold -> listOf("_bold", "bold")
                    isItalic -> listOf("_italic", "italic")
                    else -> listOf("_regular", "regular")
                }
                val candidates = styleSuffix.map { "$normalized$it" } + normalized
                var resolved: Typeface? = null
                // For each candidate a font resource is tried before its four asset paths, and the
                // first hit stops the loop; getIdentifier returns 0 when no resource has that
                // name.
                for (candidate in candidates) {
                    val resId = context.resources.getIdentifier(candidate, "font", context.packageName)
                    resolved = if (resId != 0) {
                        try { ResourcesCompat.getFont(context, resId) } catch (e: Exception) { null }
                    } else null
                    if (resolved != null) break

                    val assetPaths = listOf(
                        "fonts/$candidate.ttf",
                        "fonts/$candidate.otf",
                        "$candidate.ttf",
                        "$candidate.otf"
                    )
                    var assetTypeface: Typeface? = null
                    for (path in assetPaths) {
                        assetTypeface = try { Typeface.createFromAsset(context.assets, path) } catch (e: Exception) { null }
                        if (assetTypeface != null) break
                    }
                    if (assetTypeface != null) {
                        resolved = assetTypeface
                        break
                    }
                }
                // When no candidate loads, the bundled Poppins regular is used.
                resolved ?: ResourcesCompat.getFont(context, R.font.poppins_regular)
            }

        // Applies bold or italic to the loaded face through Typeface.create; a null base font
        // makes the whole result null.
        return baseFont?.let {
            when {
                isItalic && isBold -> Typeface.create(it, Typeface.BOLD_ITALIC)
                isItalic -> Typeface.create(it, Typeface.ITALIC)
                isBold -> Typeface.create(it, Typeface.BOLD)
                else -> it
            }
        }
    }

    /**
     * Uses the node's own font style when present, otherwise the nearest ancestor's via
     * resolveStyle.
     */
    fun resolveTypeface(context: Context, node: RichTextBlock): Typeface? {
        val style = node.style?.font ?: resolveStyle(node)
        val isBold = (style?.bold == true) || hasStyleFlag(node, "bold")
        // Bold is true if either the style or the Quill flag says so, but italic takes the style's
        // value whenever it is non-null and consults the Quill flag only when it is null.
        val isItalic = style?.italics ?: hasStyleFlag(node, "italic")
        val family = resolveFontFamily(node, style?.fontFamily).lowercase()
        return loadTypeface(context, family, isBold, isItalic)
    }

    /**
     * A blank or null family yields "proxima nova"; resolved names are lowercased with surrounding
     * quotes removed, e.g. "\"Poppins\"" gives "poppins".
     */
    fun resolveFontFamily(node: RichTextBlock, raw: String?): String {
        val value = raw?.trim()
        if (value.isNullOrBlank()) return "proxima nova"
        val resolved = node.resolveVar(value) ?: value
        val lowerResolved = resolved.lowercase()
        // Unresolved CSS variables fall back to a known family guessed from the variable name
        return when {
            // A result still starting with "var(" is treated as unresolved; only a variable name
            // containing "poppins" maps to "poppins", and everything else maps to "proxima nova".
            resolved.startsWith("var(") -> {
                when {
                    value.startsWith("var(", ignoreCase = true) -> {
                        val base = value.substringAfter("var(").substringBefore(",").substringBefore(")").trim().lowercase()
                        when {
                            base.contains("poppins") -> "poppins"
                            base.contains("proxima") -> "proxima nova"
                            else -> "proxima nova"
                        }
                    }
                    else -> "proxima nova"
                }
            }
            else -> lowerResolved.trim('"', '\'').lowercase()
        }
    }
}
