/*
 * Turns a list of Quill-style ops into a styled, clickable TextView. createTextView walks the ops
 * once. It resolves each insert (a plain string, a map holding a mention or url, or a JSONObject)
 * to text plus an optional link action, then appends it to a per-line builder with color, size,
 * typeface and underline spans. A lone newline insert closes the current line: it adds a list
 * prefix and an alignment span, flushes the line into the overall builder and resets the per-line
 * defaults. After the loop, view-wide size, line spacing, gravity, typeface and base color come
 * from the block's TextStyle and from the first ops carrying a size or line height.
 */
package app.content

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.callback.PromotionCallback
import app.carousel.StyleUtils
import app.interaction.EventDispatcher as AttributeRepository
import app.style.Alignment
import app.style.TextStyle
import com.synotor.common.di.WMDI
import com.synotor.sdk.R
import org.json.JSONObject

/**
 * Base class for rich text blocks, handling the building of SpannableString with attributes.
 */
abstract class RichTextBlock(json: JSONObject): WidgetObject(json) {

    /**
     * HEX_COLOR_MASK keeps the RGB bits of a packed color so a fresh alpha byte can be ORed in at
     * ARGB_ALPHA_SHIFT.
     */
    private companion object {
        const val MAX_OPACITY = 1.0f
        const val FULL_ALPHA = 255
        const val ARGB_ALPHA_SHIFT = 24
        private val HEX_COLOR_MASK = 0xFFFFFF
        private val DEFAULT_FONT_SIZE = 14f
    }

    /**
     * Builds a [TextView] from the ops contained in [contentExtra], applying attributes
     * such as colors, font sizes, and font weights.
     */
    fun createTextView(context: Context, callback: PromotionCallback?): TextView {
        val textStyle = style as? TextStyle
        val quillOps = contentExtra?.quill?.ops ?: emptyList()

        // Opacity may be a number or a numeric string; a missing or unparsable value falls back to
        // 1, and the result is clamped, so "1.5" becomes 1 and "-2" becomes 0.
        val alpha = (((textStyle?.opacity as? Number)?.toFloat()
            ?: (textStyle?.opacity as? String)?.toFloatOrNull()
            ?: MAX_OPACITY).coerceIn(0f, 1f))

        val spannableStringBuilder = SpannableStringBuilder()
        // Holds the line still being built; it is flushed on each newline op and once after the
        // loop, so text after the last newline is kept but gets no alignment span or list prefix.
        var currentLineBuilder = SpannableStringBuilder()
        // Numbering for ordered list items; a newline op without a list attribute resets it to 1,
        // so each run of ordered lines starts at 1.
        var orderedCounter = 1
        // The first color and size applied within the current line, reused to style that line's
        // list prefix; both are cleared when the line is flushed.
        var defaultTextColor: Int? = null
        var defaultTextSize: Int? = null

        for (op in quillOps) {
            // Resolves the insert to display text plus an optional link value and close flag;
            // unknown insert types yield empty text.
            val insertResult = when (val insert = op.insert) {
                is String -> QuillInsertResult(SurveyStore.normalizeText(insert))
                is Map<*, *> -> {
                    val mention = insert["mention"] as? Map<*, *>
                    if (mention != null) {
                        val mentionTypeKey = mention["type"] as? String
                        // An unknown or missing mention type gives empty text rather than an
                        // error.
                        val mentionType = MentionType.entries.firstOrNull { it.key == mentionTypeKey }
                        val mentionText = if (mentionType == null) {
                            ""
                        } else {
                            var value = mention["value"]?.toString() ?: ""
                            // 0 and 1 resolve the value through the attribute repository, 3 formats it as a date
                            when (mentionType.ordinal) {
                                0 -> {
                                    // If the DI container, the repository or the attribute lookup
                                    // yields null, the mention renders as empty text.
                                    val repository = WMDI.getOrNull()?.get<AttributeRepository>()
                                    value = repository?.findAttribute(value)?.value ?: ""
                                    if (mention["dataType"] == "date" && mention["dataFormat"] != null) {
                                        value = DateFormatUtils.formatDate(mention["dataFormat"], value)
                                    }
                                }
                                1 -> {
                                    val repository = WMDI.getOrNull()?.get<AttributeRepository>()
                                    // The variables map is read inside a lock on that map; a null
                                    // repository or missing key gives empty text.
                                    value = repository?.let { synchronized(it.variables) { it.variables[value] } } ?: ""
                                    if (mention["dataType"] == "date" && mention["dataFormat"] != null) {
                                        value = DateFormatUtils.formatDate(mention["dataFormat"], value)
                                    }
                                }
                                2, 4 -> Unit
                                // Unlike 0 and 1, this formats as a date without checking dataType
                                // or whether dataFormat is present.
                                3 -> value = DateFormatUtils.formatDate(mention["dataFormat"], value)
                                else -> throw NoWhenBranchMatchedException()
                            }
                            value
                        }
                        QuillInsertResult(mentionText)
                    } else {
                        val urlMap = (insert["url"] as? Map<*, *>)
                        // A nested url object takes precedence: its text is used and the top-level
                        // text key is ignored; a non-string text becomes empty.
                        val text = SurveyStore.normalizeText((if (urlMap != null) urlMap["text"] else insert["text"]) as? String ?: "")
                        val value = urlMap?.get("value") as? String
                        val closeAfterAction = urlMap?.get("closeAfterAction") as? Boolean ?: false
                        QuillInsertResult(
                            text = text,
                            urlValue = value,
                            closeAfterAction = closeAfterAction
                        )
                    }
                }
                is JSONObject -> {
                    val urlJson = insert.optJSONObject("url")
                    // optString does not return null, so when a url object exists its text is used
                    // even if absent, and its value is non-null, which makes the segment
                    // interactive below.
                    val text = SurveyStore.normalizeText(urlJson?.optString("text") ?: insert.optString("text", ""))
                    val value = urlJson?.optString("value")
                    val closeAfterAction = urlJson?.optBoolean("closeAfterAction", false) ?: false
                    QuillInsertResult(text, value, closeAfterAction)
                }
                else -> QuillInsertResult("")
            }

            val attributes = op.attributes

            // Only an insert whose whole text is one newline ends a line; newlines inside longer
            // strings are appended as ordinary text and get no prefix or alignment.
            if (insertResult.text == "\n") {
                // For example three consecutive ordered newline ops give "1. ", "2. " and "3. "; a
                // following plain newline resets the counter.
                val prefix = when (attributes?.list) {
                    null -> {
                        orderedCounter = 1
                        ""
                    }
                    "ordered" -> "${orderedCounter++}. "
                    "bullet" -> "• "
                    else -> ""
                }

                // The prefix is inserted at position 0, shifting the spans already on the line,
                // and takes the line's first size and color so the marker matches its text.
                if (prefix.isNotEmpty()) {
                    currentLineBuilder.insert(0, prefix)
                    defaultTextSize?.let { size ->
                        currentLineBuilder.setSpan(
                            AbsoluteSizeSpan(size, true),
                            0,
                            prefix.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    defaultTextColor?.let { color ->
                        currentLineBuilder.setSpan(
                            ForegroundColorSpan((color and HEX_COLOR_MASK) or ((FULL_ALPHA * alpha).toInt().coerceIn(0, FULL_ALPHA) shl ARGB_ALPHA_SHIFT)),
                            0,
                            prefix.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }

                // "right" maps to ALIGN_OPPOSITE, the end side for the layout direction; any other
                // value falls back to normal.
                val alignment = when (attributes?.align) {
                    "center" -> Layout.Alignment.ALIGN_CENTER
                    "right" -> Layout.Alignment.ALIGN_OPPOSITE
                    else -> Layout.Alignment.ALIGN_NORMAL
                }
                // The alignment span covers the line's content only; spans on currentLineBuilder
                // move with it when appended to the overall builder.
                currentLineBuilder.setSpan(
                    AlignmentSpan.Standard(alignment),
                    0,
                    currentLineBuilder.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                spannableStringBuilder.append(currentLineBuilder).append("\n")
                currentLineBuilder = SpannableStringBuilder()
                defaultTextColor = null
                defaultTextSize = null
                continue
            }

            // start and end bound this op's text within the current line, so every span below
            // styles only this segment.
            val start = currentLineBuilder.length
            currentLineBuilder.append(insertResult.text)
            val end = currentLineBuilder.length
            val attr = attributes
            // A segment is interactive when the insert carried a url value or the op has a link
            // attribute.
            val linkSpan = StyledSegmentSpan(
                start = start,
                end = end,
                linkAttr = attr?.link,
                isInteractive = insertResult.urlValue != null || attr?.link != null
            )

            // Interactive segments always take the link color from resources, overriding any color
            // attribute.
            val opColor = (
                if (linkSpan.isInteractive) context.getColor(R.color.wm_common_sdk_color_link)
                else StyleUtils.parseColor(attr?.color, this)
            )

            opColor?.let { color ->
                if (defaultTextColor == null) defaultTextColor = color
                // Alpha is replaced, not multiplied: color 0x80FF0000 with opacity 0.5 gives (255
                // × 0.5).toInt() = 127 = 0x7F, so 0x7FFF0000.
                currentLineBuilder.setSpan(
                    ForegroundColorSpan((color and HEX_COLOR_MASK) or ((FULL_ALPHA * alpha).toInt().coerceIn(0, FULL_ALPHA) shl ARGB_ALPHA_SHIFT)),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            if (linkSpan.isInteractive) {
                // LinkSpan receives the callback, the resolved insert and the op's attributes so a
                // click can act on them.
                currentLineBuilder.setSpan(
                    LinkSpan(
                        resolver = this,
                        context = context,
                        listener = callback,
                        action = insertResult,
                        span = linkSpan,
                        element = attr
                    ),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            attr?.size?.let { size ->
                val fontSize = StyleUtils.parseFontSize(size, this).toInt()
                if (defaultTextSize == null) defaultTextSize = fontSize
                currentLineBuilder.setSpan(
                    AbsoluteSizeSpan(fontSize, true),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // Bold accepts true, bold or the weights 700, 800 and 900, ignoring case; a weight
            // such as 600 renders regular.
            val boldStr = resolveVar(attr?.bold)?.lowercase() ?: ""
            val isBold = boldStr == "true" || boldStr == "bold" || boldStr == "700" || boldStr == "800" || boldStr == "900"

            val italicStr = resolveVar(attr?.italic)?.lowercase() ?: ""
            val isItalic = italicStr == "true" || italicStr == "italic" || italicStr == "1"

            // An op's font or family attribute wins; when blank or missing, the block's style
            // font, then StyleUtils.resolveStyle, supplies the family.
            val fontFamily = (attr?.font ?: attr?.family).let { attrFont ->
                if (attrFont.isNullOrBlank()) {
                    val defaultFont = (style?.font ?: StyleUtils.resolveStyle(this))?.fontFamily
                    StyleUtils.resolveFontFamily(this, defaultFont).lowercase()
                } else {
                    StyleUtils.resolveFontFamily(this, attrFont).lowercase()
                }
            }
            // A loaded typeface carries bold and italic itself; only when loading yields null are
            // StyleSpans applied instead.
            StyleUtils.loadTypeface(context, fontFamily, isBold, isItalic)?.let { tf ->
                currentLineBuilder.setSpan(TypefaceSpan(tf), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } ?: run {
                if (isBold) currentLineBuilder.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (isItalic) currentLineBuilder.setSpan(StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            val underlineStr = resolveVar(attr?.underline)?.lowercase() ?: ""
            if (underlineStr == "true" || underlineStr == "underline") {
                currentLineBuilder.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // Flushes the text after the last newline op.
        spannableStringBuilder.append(currentLineBuilder)

        // The view-wide size comes from the first op with a size attribute and is at least 14 sp,
        // so a size of 12 becomes 14.
        val dominantFontSize = quillOps.firstOrNull { it.attributes?.size != null }?.attributes?.size?.let {
            StyleUtils.parseFontSize(it)
        } ?: DEFAULT_FONT_SIZE
        val minFontSize = DEFAULT_FONT_SIZE
        val textSize = dominantFontSize.coerceAtLeast(minFontSize)

        // Line height comes from the first op that has one, otherwise from the text style;
        // non-numeric and non-positive values are dropped.
        val dominantLineHeight = (
            quillOps.firstOrNull { it.attributes?.lineHeight != null }?.attributes?.lineHeight
            ?: textStyle?.lineHeight
        )?.let { h ->
            when (h) {
                is Number -> h.toFloat()
                is String -> h.toFloatOrNull()
                else -> null
            }
        }?.takeIf { it > 0 }

        return TextView(context).apply {
            id = View.generateViewId()
            // trimEnd drops the newline left after the last flushed line, along with any other
            // trailing whitespace.
            this.text = spannableStringBuilder.trimEnd()
            includeFontPadding = false
            movementMethod = LinkMovementMethod.getInstance()
            // The link press highlight is the link color at alpha (255 × 0.2).toInt() = 51.
            setHighlightColor(
                (context.getColor(R.color.wm_common_sdk_color_link) and HEX_COLOR_MASK) or ((FULL_ALPHA * 0.2f).toInt().coerceIn(0, FULL_ALPHA) shl ARGB_ALPHA_SHIFT)
            )
            // Opacity is already encoded in each color's alpha, so the view stays fully opaque to
            // avoid applying it twice.
            this.alpha = MAX_OPACITY
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)

            val isUnderline = textStyle?.font?.underline == true || StyleUtils.hasStyleFlag(this@RichTextBlock, "underline")

            // The underline paint flag is updated only when a block-level typeface resolves;
            // otherwise paintFlags stay as they are.
            StyleUtils.resolveTypeface(context, this@RichTextBlock)?.let {
                typeface = it
                paintFlags = if (isUnderline) paintFlags or Paint.UNDERLINE_TEXT_FLAG
                else paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
            }

            if (dominantLineHeight != null) {
                // Line height is a multiple of the text size: target 28 px with height 1.5 gives
                // 42 px, and a natural ascent-to-descent of 33 px adds 9 px. The metrics are read
                // after the size and typeface are set, so they reflect both.
                val targetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, resources.displayMetrics)
                val fontMetrics = paint.fontMetrics
                val naturalHeight = fontMetrics.descent - fontMetrics.ascent
                setLineSpacing(dominantLineHeight * targetPx - naturalHeight, 1.0f)
            }

            // Gravity follows the block-wide alignment, while each line also carries its own
            // AlignmentSpan from the ops.
            gravity = when (textStyle?.font?.alignment) {
                Alignment.Center -> Gravity.CENTER
                Alignment.Right -> Gravity.END
                else -> Gravity.START
            }
            // Base color for text without its own span color; it gets the same alpha replacement
            // and defaults to black.
            val textColor = StyleUtils.parseColor(textStyle?.font?.color, this@RichTextBlock) ?: Color.BLACK
            setTextColor((textColor and HEX_COLOR_MASK) or ((FULL_ALPHA * alpha).toInt().coerceIn(0, FULL_ALPHA) shl ARGB_ALPHA_SHIFT))
        }
    }

}
