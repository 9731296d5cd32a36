/*
 * Describes an image widget read from JSON and turns it into a ShapeableImageView. createView
 * picks the scale type from the aspect lock or placeholder state. It takes the background color
 * and corner radii from the element's own style, or from its parent's, and builds one shape model
 * that both clips the image and shapes the background. The image is then loaded through
 * ImageLoader, and a click reports the nearest action. toJson writes the source and alt text back
 * under Content.
 */
package app.content

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import app.callback.PromotionCallback
import app.image.ImageLoader
import app.carousel.StyleUtils
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.synotor.sdk.R
import org.json.JSONObject

internal class ImageElement(json: JSONObject) : WidgetObject(json) {

    @JvmField
    var imageSource: String? = json.optJSONObject("Content")?.optString("ImageSource")?.takeIf { it.isNotBlank() }
    /**
     * org.json optString gives "" when Attributes exists but has no alt key; null comes only from
     * a missing Content or Attributes object.
     */
    var altText: String? = json.optJSONObject("Content")?.optJSONObject("Attributes")?.optString("alt")
    /**
     * optBoolean gives false for a missing key once the size object exists, so the parent fallback
     * applies only when Style or size is absent.
     */
    val aspectRatioLocked: Boolean = json.optJSONObject("Style")?.optJSONObject("size")?.optBoolean("aspectRatioLock") ?: parent?.style?.size?.aspectRatioLock ?: false

    fun createView(context: Context, callback: PromotionCallback?): ShapeableImageView {
        // Uses this element's own action, otherwise the first non-null action up the parent chain;
        // the click handler may receive null.
        val action = action ?: generateSequence(this as WidgetObject?) { it.parent }
            .firstNotNullOfOrNull { it.action }
        // Placeholder detection is a substring match on the source. A match forces fit-center
        // scaling and shows the built-in no-image icon.
        val isPlaceholder = imageSource?.contains("no-image-with-background.svg") == true
        return ShapeableImageView(context).apply {
            id = View.generateViewId()
            
            // Стратегия масштабирования
            if (aspectRatioLocked || isPlaceholder) {
                // Lock = true или заглушка:
                // изображение вписывается в контейнер без искажений
                scaleType = ImageView.ScaleType.FIT_CENTER
                adjustViewBounds = true
            } else {
                // Lock = false:
                // изображение растягивается чтобы заполнить контейнер (может искажаться)
                scaleType = ImageView.ScaleType.FIT_XY
                adjustViewBounds = false
            }

            // Для заглушки показываем иконку
            if (isPlaceholder) {
                setImageResource(R.drawable.ic_no_image)
            }

            // Раскрашиваем Background
            // Предпочитаем собственный фон, если не задан - наследуем от родителя
            val parentElement = this@ImageElement.parent ?: this@ImageElement
            // Opacity is always read from the parent, or from this element when it has no parent,
            // never from its own style.
            val bgAlpha = parentElement.style?.opacity ?: 1f 
            var bgColorStr = style?.background
            // Missing or "inherit" backgrounds take the parent's value, and otherwise fall back to
            // fully transparent.
            if (bgColorStr == null || bgColorStr == "inherit") {
                bgColorStr = parentElement.style?.background ?: "#00000000"
            }
            // If the style parser gives null, Color.parseColor is tried. Any exception yields
            // transparent, which removes the background below.
            val bgColor = try {
                StyleUtils.parseColor(bgColorStr, this@ImageElement) ?: Color.parseColor(bgColorStr)
            } catch (e: Exception) {
                Color.TRANSPARENT
            }

            // Применяем style cornerRadius (собственный, иначе родительский)
            val cornerRadius = style?.cornerRadius ?: parentElement.style?.cornerRadius
            
            // Радиусы углов умножаются на фиксированный коэффициент 2.5
            val tlRadiusPx = (cornerRadius?.topLeft ?: 0) * 2.5f
            val trRadiusPx = (cornerRadius?.topRight ?: 0) * 2.5f
            val brRadiusPx = (cornerRadius?.bottomRight ?: 0) * 2.5f
            val blRadiusPx = (cornerRadius?.bottomLeft ?: 0) * 2.5f

            // The same model clips the image and shapes the background drawable. A top-left radius
            // of 8 becomes 20f.
            shapeAppearanceModel = ShapeAppearanceModel.builder()
                .setTopLeftCorner(CornerFamily.ROUNDED, tlRadiusPx)
                .setTopRightCorner(CornerFamily.ROUNDED, trRadiusPx)
                .setBottomRightCorner(CornerFamily.ROUNDED, brRadiusPx)
                .setBottomLeftCorner(CornerFamily.ROUNDED, blRadiusPx)
                .build()

            // Transparent colors clear the background rather than drawing an invisible shape.
            // Otherwise the parent opacity is applied as alpha.
            if (bgColor != Color.TRANSPARENT) {
                val background = MaterialShapeDrawable(shapeAppearanceModel).apply {
                    fillColor = ColorStateList.valueOf(StyleUtils.withAlpha(bgColor, bgAlpha))
                }
                this.background = background
            } else {
                this.background = null
            }

            // Грузим картинку
            imageSource?.let { source ->
                val sizer = ImageDrawableSetter(this)
                // ImageDrawableSetter wraps this view, and the loader is given the context and
                // source.
                ImageLoader.loadImage(context, source, sizer)
            }

            setOnClickListener {
                callback?.onResult(action)
            }
        }
    }

    /**
     * org.json put with a null value removes the key, so a null source or alt is left out of
     * Content.
     */
    override fun toJson(): JSONObject {
        val obj = super.toJson()
        val content = JSONObject().apply {
            put("ImageSource", imageSource)
            put("Attributes", JSONObject().apply {
                put("alt", altText)
            })
        }
        obj.put("Content", content)
        return obj
    }
}
