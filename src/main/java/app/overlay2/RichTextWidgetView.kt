/*
 * Turns the ops of a Quill delta model into one styled SpannableStringBuilder and shows it in a
 * TextView that is added to this element view. Each op's text is styled by buildSpannableString
 * and gathered in a buffer. When an op holds a newline, the buffer is flushed into the result,
 * after a bullet or number prefix if the attributes name a list, and an AlignmentSpan is laid over
 * the range from lineStartIndex to the end. isRTL decides which edge Left and Right map to.
 * Afterwards the last character is dropped, and link clicks are enabled if a ClickableSpan is
 * present.
 */
package app.overlay2

import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.widget.TextView
import app.callback.PromotionCallback
import app.content.QuillDeltaModel
import app.style.Alignment
import app.style.FontStyle
import app.style.TextStyle
import app.util2.DisplayUtils
import app.util2.FontLoader

class RichTextWidgetView(context: Context, model: QuillDeltaModel, rect: Rect, val listener: PromotionCallback?) :
    BaseElementView(context, model, rect) {
    /**
     * Created from the base view's mContext; it gets the finished text, the shadow from the style
     * and the base layout params.
     */
    val textView = TextView(mContext)

    init {
        var spannableString = SpannableStringBuilder()
        // Holds the styled text of the current paragraph until an op containing a newline flushes
        // it into spannableString.
        val buffer = SpannableStringBuilder()
        // Start of the paragraph that the next AlignmentSpan will cover; it moves to the end of
        // the result after every flush.
        var lineStartIndex = 0
        // Running number for ordered list items; bullets, non-list paragraphs and leading-newline
        // ops reset it to zero.
        var ordered = 0
        try {
            if (mModel is QuillDeltaModel) {
                for (richTextData in (mModel as QuillDeltaModel).ops) {
                    val attributes: FontStyle? = richTextData.getAttributes()
                    var richText: String? = richTextData.getInsertText()
                    if (richText != null && richText.isNotEmpty()) {
                        // A leading newline goes straight into the result and the rest is styled;
                        // for example "\nabc" appends "\n" and buffers "abc". Inputs of length 2
                        // or less, such as "\n\n", are not split.
                        if (richText.startsWith("\n") && richText.length > 2) {
                            spannableString.append("\n")
                            richText = richText.substring(1)
                            ordered = 0
                        }
                        buffer.append(buildSpannableString(richText, attributes))
                    }
                    // Flushing depends only on a newline anywhere in the op's text, so a styled
                    // run and its paragraph end may arrive in the same op.
                    if (richText != null && richText.contains("\n")) {
                        if (attributes != null) {
                            val listType = attributes.list
                            if (listType != null && listType.isNotEmpty()) {
                                var prefix = ""
                                if (attributes.list == "bullet") {
                                    prefix = "•" + " "
                                    ordered = 0
                                } else if (attributes.list == "ordered") {
                                    // Consecutive ordered items count up, so the third gives the
                                    // prefix "3.  "; any non-ordered paragraph in between restarts
                                    // at 1.
                                    ordered++
                                    prefix = "$ordered." + "  "
                                }

                                val innerSpan = buildSpannableString(prefix, attributes)
                                // buildSpannableString returns an empty string when it fails, so
                                // the plain prefix is used instead; for a list type other than
                                // bullet or ordered the prefix is "" and both branches add
                                // nothing.
                                if (innerSpan.isNotEmpty()) {
                                    spannableString.append(innerSpan)
                                } else {
                                    spannableString.append(prefix)
                                }
                            } else {
                                ordered = 0
                            }

                            spannableString.append(buffer)
                            // Direction comes from the first strong character of everything
                            // accumulated so far, so an earlier paragraph decides it for later
                            // ones.
                            val rtl = isRTL(spannableString)
                            // In right-to-left text ALIGN_NORMAL already sits on the right, so
                            // Left and Right swap between NORMAL and OPPOSITE; alignments not
                            // matched here add no span.
                            when (attributes.alignment) {
                                Alignment.Left -> {
                                    if (rtl) {
                                        spannableString.setSpan(
                                            AlignmentSpan.Standard(
                                                Layout.Alignment.ALIGN_OPPOSITE
                                            ), lineStartIndex, spannableString.length,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                    } else {
                                        spannableString.setSpan(
                                            AlignmentSpan.Standard(
                                                Layout.Alignment.ALIGN_NORMAL
                                            ), lineStartIndex, spannableString.length,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                    }
                                }

                                Alignment.Right -> {
                                    if (rtl) {
                                        spannableString.setSpan(
                                            AlignmentSpan.Standard(
                                                Layout.Alignment.ALIGN_NORMAL
                                            ), lineStartIndex, spannableString.length,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                    } else {
                                        spannableString.setSpan(
                                            AlignmentSpan.Standard(
                                                Layout.Alignment.ALIGN_OPPOSITE
                                            ), lineStartIndex, spannableString.length,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                    }
                                }

                                Alignment.Center -> spannableString.setSpan(
                                    AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                                    lineStartIndex,
                                    spannableString.length,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )

                            }

                            // Moving the start past this paragraph keeps the next alignment span
                            // from overlapping it.
                            lineStartIndex = spannableString.length
                            buffer.clear()
                        } else {
                            // Without attributes the paragraph is flushed with no prefix and no
                            // alignment span, but it still closes the line and resets numbering.
                            spannableString.append(buffer)
                            lineStartIndex = spannableString.length
                            buffer.clear()
                            ordered = 0
                        }
                    }
                }
                // remove the last character
                if (spannableString.isNotEmpty()) {
                    // Drops the final character, usually the newline that closes the last
                    // paragraph, so the view shows no blank trailing line.
                    spannableString = spannableString.delete(spannableString.length - 1, spannableString.length)
                }
            }
        } catch (e: Exception) {
            // On an exception the text built so far is still shown.
            Log.e("RichText", e.message.toString())
        }
        textView.text = spannableString;
        try {
            if (spannableString.isNotEmpty()) {
                // LinkMovementMethod is what routes touches to ClickableSpans; it is set only when
                // at least one is found.
                for (span in spannableString.getSpans(0, spannableString.length, Any::class.java)) {
                    if (span is ClickableSpan) {
                        textView.movementMethod = LinkMovementMethod.getInstance()
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(
                "WMRichTextWidgetView", "failed to get all the objectSpans " + e + ".message"
            )
            // If the span scan fails, the movement method is set anyway so any links stay
            // clickable.
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
        (mModel.style as? TextStyle)?.applyShadow(textView)
        textView.layoutParams = mLayoutParams
        addView(textView)
    }

    // true when a right-to-left character comes before the first left-to-right one
    private fun isRTL(text: CharSequence): Boolean {
        try {
            for (char in text) {
                val directionality = Character.getDirectionality(char)
                // Neutral characters such as digits, spaces and punctuation are skipped; for
                // example "12 שלום" returns true, while "ab שלום" stops at "a" and returns false.
                if (directionality == Character.DIRECTIONALITY_LEFT_TO_RIGHT) break
                if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT) return true
            }
        } catch (e: Exception) {
            Log.e("", "Failed to check string direction ${e.message}")
        }
        return false
    }

    /**
     * Every span covers the whole text. With null attributes the text comes back unstyled, and any
     * exception yields an empty SpannableString instead of throwing.
     */
    fun buildSpannableString(text: String, innerAttributes: FontStyle?): SpannableString {
        return try {
            val spannableString = SpannableString(text)
            if (innerAttributes != null) {
                val link = innerAttributes.link
                if (link != null) {
                    try {
                        // Failures here are logged and the remaining styles are still applied.
                        spannableString.setSpan(LinkClickSpan(this, link), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } catch (e: Exception) {
                        Log.e(
                            "WMRichTextWidgetView", " failed to createLink ${e}"
                        )
                    }
                }
                if (innerAttributes.bold) {
                    spannableString.setSpan(
                        StyleSpan(Typeface.BOLD), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                if (innerAttributes.italics) {
                    spannableString.setSpan(
                        StyleSpan(Typeface.ITALIC), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                if (innerAttributes.underline) {
                    spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                if (!innerAttributes.fontFamily.isNullOrEmpty()) {
                    try {
                        // A font that fails to load only skips this span.
                        spannableString.setSpan(
                            app.content.TypefaceSpan(FontLoader.loadFont(mContext, innerAttributes.fontFamily)),
                            0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    } catch (e: Exception) {
                        Log.e("", "failed to set font typeface ${e.message}")
                    }
                }
                // Scales the model size by the system display density, not the context's; for
                // example a size of 14 at density 2.0 gives a 28-pixel AbsoluteSizeSpan.
                val textSizeInPixels =
                    (innerAttributes.getSizeInPixels() * Resources.getSystem().displayMetrics.density).toInt()
                spannableString.setSpan(AbsoluteSizeSpan(textSizeInPixels), 0, spannableString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                val color = innerAttributes.color
                if (color != null) {
                    // Parsed with alpha 1; when the parse returns null no color span is set and
                    // the TextView's default color applies.
                    val colorInt: Int? = DisplayUtils.parseColorWithAlpha(color, 1F)
                    if (colorInt != null) {
                        spannableString.setSpan(ForegroundColorSpan(colorInt), 0, spannableString.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
            spannableString
        } catch (e: Exception) {
            Log.e("", "Failed to buildSpannableString ${e.message}")
            SpannableString("")
        }
    }
}
