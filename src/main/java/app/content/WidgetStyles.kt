/*
 * Turns a widget's parsed border style into a GradientDrawable stroke and picks a background image
 * URL from its layers. buildBorder resolves the color and width through StyleUtils into a Stroke,
 * which applyBorder then draws with a dash pattern chosen by border type.
 */
package app.content

import android.content.Context
import android.graphics.drawable.GradientDrawable
import app.answers.list.BackgroundLayer
import app.carousel.StyleUtils

internal object WidgetStyles {

    fun buildBorder(context: Context, widget: WidgetObject): Stroke? {
        // Returns null when there is no border or when its color fails to parse.
        val border = widget.style?.border ?: return null
        val colorInt = StyleUtils.parseColor(border.color, widget) ?: return null
        return Stroke(
            widthPx = toPixels(context, border.weight.value, widget),
            colorInt = colorInt,
            type = border.type,
            opacity = border.opacity
        )
    }

    /**
     * Strings go to StyleUtils with preferVisibleStroke. Numbers are truncated to whole dp, so 1.5
     * becomes 1, and a positive value converted to fewer than 2 px is raised to 2. Zero and
     * negative values are converted without that floor, and any other type gives 0.
     */
    fun toPixels(context: Context, value: Any?, widget: WidgetObject): Int = when (value) {
        is String -> StyleUtils.toPixels(context, value, widget, preferVisibleStroke = true)
        is Number -> {
            val px = value.toInt()
            if (px > 0) {
                val raw = StyleUtils.dpToPx(context, px)
                raw.coerceAtLeast(2)
            } else {
                StyleUtils.dpToPx(context, px)
            }
        }
        else -> 0
    }

    fun applyBorder(context: Context, drawable: GradientDrawable, stroke: Stroke?) {
        if (stroke == null) return
        val widthPx = stroke.widthPx
        val widthDp = widthPx.toFloat()

        val baseColor = stroke.colorInt
        val colorInt = if (stroke.opacity < 1f) StyleUtils.withAlpha(baseColor, stroke.opacity) else baseColor

        // Matching ignores case. Dotted uses the stroke width as both dash and gap, and a null or
        // unknown type draws a solid line.
        when (stroke.type?.lowercase()) {
            "dashed" -> drawable.setStroke(
                widthPx,
                colorInt,
                StyleUtils.dpToPx(context, DASHED_BORDER_DASH_DP).toFloat(),
                StyleUtils.dpToPx(context, DASHED_BORDER_GAP_DP).toFloat()
            )
            "dotted" -> drawable.setStroke(widthPx, colorInt, widthDp, widthDp)
            else -> drawable.setStroke(widthPx, colorInt)
        }
    }

    /**
     * Takes the first layer whose opacity is above 0, where a missing or unparseable opacity
     * counts as 1, and that has a nonblank image. The image text is then unwrapped from url(...),
     * so url(a.png) gives a.png, and text with no url( gives null.
     */
    fun extractBackgroundUrl(layers: List<BackgroundLayer>?): String? {
        val layer = layers
            ?.firstOrNull {
                val layerOpacity = it.opacity?.toFloatOrNull() ?: 1f
                layerOpacity > 0f && !it.flex?.backgroundImage.isNullOrBlank()
            }
            ?: return null

        val background = layer.flex?.backgroundImage ?: return null
        return background
            .trim()
            .substringAfter("url(", "")
            .substringBeforeLast(")")
            .trim()
            .ifBlank { null }
    }

    private const val DASHED_BORDER_DASH_DP = 10f
    private const val DASHED_BORDER_GAP_DP = 5f
}
