/*
 * Builds the close button of a promotion as a square ImageButton with a close icon, styled from
 * the element's own style. createButton2 first finds the action on this element or its nearest
 * ancestor. It then turns style values into pixels using the screen density, and borrows the
 * border of a sibling element whose name contains "Border" when its own border weight is zero. The
 * drawable itself comes from createStrokedRoundedBackground. A click flags the found action to
 * close afterwards and hands it to the callback.
 */
package app.content

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import app.callback.PromotionCallback
import app.carousel.StyleUtils
import com.synotor.sdk.R
import org.json.JSONObject

internal class CloseButtonElement(json: JSONObject) : ButtonFactory(json) {

    init {
        // init runs after the ButtonFactory constructor, so this value replaces any text set from
        // the JSON.
        text = "X"
    }
    /**
     * The action lookup starts at this element and follows parent links until one has a non-null
     * action, or gives null if none does. The corner radius is the top-left value times density,
     * cut to whole pixels, and is applied to all four corners: 8 at density 2.75 gives 22.0.
     */
    fun createButton2(context: Context, callback: PromotionCallback?): ImageButton {
        // Найти действие у этого элемента или ближайшего предка
        val accumulatedAction = generateSequence(this as WidgetObject?) { it.parent }
            .firstNotNullOfOrNull { it.action }

        val tagCode = StyleUtils.TAG
        // An absent or unparsed font color gives a black icon.
        val iconTint = StyleUtils.parseColor(style?.font?.color, this) ?: Color.BLACK
        val backgroundColor = StyleUtils.parseColor(style?.background, this) ?: Color.TRANSPARENT
        // Opacity is folded into the background color only; the icon tint keeps full alpha.
        val alpha = StyleUtils.toFloatValue(style?.opacity)
        val modifiedBgColor = StyleUtils.withAlpha(backgroundColor, alpha)

        // Радиус скругления (в пикселях)
        val radiusPx = (
                (style?.cornerRadius?.topLeft ?: 0) *
                        context.resources.displayMetrics.density
                ).toInt().toFloat()

        // These are vars because the sibling Border lookup below may replace them.
        var borderColor = StyleUtils.parseColor(style?.border?.color, this) ?: Color.TRANSPARENT
        // Only the top weight is read, and it is used for every side of the stroke.
        var borderThicknessDp = toInt(style?.border?.weight?.top)
        var borderStyleType = style?.border?.type ?: "solid"

        // Если border weight is 0, check if there is a "Border" element in parent's children that targets this button
        if (borderThicknessDp == 0) {
            // A match needs a name containing "Border" and a key containing this key. When this
            // key is null the empty string is used, so the first Border-named sibling with any key
            // matches.
            val borderElement = parent?.children?.find { child ->
                child.name?.contains("Border") == true && child.key?.contains(key ?: "") == true
            }
            // A found border replaces thickness and type outright, even with zero, but keeps the
            // earlier color when its own color is missing or unparsed.
            if (borderElement != null && borderElement.style?.border != null) {
                val border = borderElement.style!!.border!!
                borderColor = StyleUtils.parseColor(border.color, borderElement) ?: borderColor
                borderThicknessDp = toInt(border.weight?.top)
                borderStyleType = border.type ?: "solid"
            }
        }

        // Итоговые параметры рамки для createStrokedRoundedBackground
        val finalBorderColor = borderColor
        val finalBorderWidth = borderThicknessDp
        val finalBorderStyle = borderStyleType

        // Border dp times density, truncated: 1 at density 2.625 gives 2px.
        val borderPx = (finalBorderWidth * context.resources.displayMetrics.density).toInt()

        // Размер кнопки (по умолчанию 24px или font.size)
        val sizePx = (
                (style?.font?.size?.toInt() ?: 24) *
                        context.resources.displayMetrics.density
                ).toInt()

        // Padding — примерно 1/10 размера кнопки
        val paddingPx = sizePx / 10

        // sizePx is already in pixels, so padding is a tenth of it. For example, at
        // font size 24 and density 2, sizePx is 48, and 48 / 10 gives 4px of padding.
        return ImageButton(context).apply {
            id = View.generateViewId()
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
            // Zero minimums keep the button from growing past the sizePx square set in its layout
            // params.
            minimumWidth = 0
            minimumHeight = 0

            // Применяем фон со скруглением и рамкой
            background = createStrokedRoundedBackground(
                context = context,
                backgroundColor = modifiedBgColor,
                radiusPx = radiusPx,
                borderColor = finalBorderColor,
                borderWidthPx = borderPx,
                borderStyleType = finalBorderStyle
            )

            setImageResource(R.drawable.ic_close)
            imageTintList = ColorStateList.valueOf(iconTint)

            // Клик по всей поверхности кнопки (вся кнопка — кликабельна, даже padding)
            setOnClickListener {
                // This flag is set on the shared action object taken from the tree, so it stays on
                // that element or ancestor afterwards. A null action is still passed to the
                // callback.
                accumulatedAction?.let { it.closeAfterAction = true }
                callback?.onResult(accumulatedAction)
            }

            // The size comes from RelativeLayout params, which hold the button at sizePx by
            // sizePx.
            layoutParams = RelativeLayout.LayoutParams(sizePx, sizePx)

        }
    }

    private fun createStrokedRoundedBackground(
        context: Context,
        backgroundColor: Int,
        radiusPx: Float,
        borderColor: Int,
        borderWidthPx: Int,
        borderStyleType: String
    ): Drawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.cornerRadius = radiusPx
        drawable.setColor(if (backgroundColor != Color.TRANSPARENT) backgroundColor else Color.TRANSPARENT)

        // Настройка рамки
        if (borderWidthPx > 0) {
            // The type is lowercased, so "Dashed" and "DOTTED" also match.
            when (borderStyleType.lowercase()) {
                "dashed" -> {
                    // Dash is 6dp and gap is 3dp, each cut to whole pixels: density 1.5 gives 9px
                    // and 4px.
                    drawable.setStroke(
                        borderWidthPx,
                        borderColor,
                        (6f * context.resources.displayMetrics.density).toInt().toFloat(), // dash length
                        (3f * context.resources.displayMetrics.density).toInt().toFloat()  // gap length
                    )
                }
                "dotted" -> {
                    // The dash length equals the stroke width, so each dash is about as long as it
                    // is thick. For example, 3px width at density 1.5 gives dash 3 and gap 3.
                    drawable.setStroke(
                        borderWidthPx,
                        borderColor,
                        borderWidthPx.toFloat(),          // маленький кружок (равный толщине линии)
                        (2f * context.resources.displayMetrics.density).toInt().toFloat()         // короткий промежуток → частая точка
                    )
                }
                else -> { // "solid" и любой другой
                    drawable.setStroke(borderWidthPx, borderColor)
                }
            }
        }

        return drawable
    }

    /**
     * Numbers are truncated (4.9 gives 4). A String goes through resolveVar, keeping the original
     * text when that gives null, then has "px" stripped: "4px" gives 4, while "4.5px" and any
     * other text give 0.
     */
    fun toInt(v: Any?): Int {
        if (v == null) return 0
        return when (v) {
            is Number -> v.toInt()
            is String -> (resolveVar(v) ?: v).replace("px", "").toIntOrNull() ?: 0
            else -> 0
        }
    }
}
