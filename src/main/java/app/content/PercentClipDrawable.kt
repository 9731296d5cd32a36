package app.content

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import app.carousel.TiledBackgroundDrawable

/**
 * A Drawable wrapper that clips TiledBackgroundDrawable to a percentage width.
 * Used when backgroundSize is e.g. "98%" - the image is scaled so its width is that
 * percentage of the bounds, and drawing is clipped to the scaled image rect (Canvas clip).
 */
internal class PercentClipDrawable(
    private val wrapped: TiledBackgroundDrawable
) : Drawable(), Drawable.Callback {

    init {
        // Route the wrapped drawable's invalidate and schedule requests through this wrapper, so
        // they reach the view that hosts the wrapper.
        wrapped.callback = this
    }

    override fun draw(canvas: Canvas) {
        val dw = bounds.width().toFloat()
        val dh = bounds.height().toFloat()
        // Prefer the current frame of a nested animation over the static bitmap, so the scale
        // follows what is actually shown.
        val bitmap = wrapped.nestedDrawable?.currentFrame ?: wrapped.bitmap
        // With empty bounds there is no area to size against, so draw without clipping.
        if (bounds.isEmpty) {
            wrapped.draw(canvas)
            return
        }

        // Parse backgroundSize: only a single percentage value such as "98%" is handled
        val size = wrapped.backgroundSize.trim()
        // Only a single token is accepted. "50% 50%" contains a space and "abc%" fails to parse,
        // so both draw unclipped.
        val percent: Float? = if (size.endsWith("%") && !size.contains(" ")) {
            size.removeSuffix("%").toFloatOrNull()
        } else {
            null
        }

        if (percent != null) {
            // The scale comes from width alone and applies to both axes, keeping the aspect ratio.
            // For example, 98% of dw 1000 with a 500 px bitmap gives a scale of 1.96 and clipW
            // 980.
            val fractionX = percent / 100f * dw / bitmap.width.toFloat()
            val scale = fractionX
            val clipW = bitmap.width.toFloat() * scale
            val clipH = bitmap.height.toFloat() * scale

            // Align horizontally: "center" -> center, "left" -> 0, "right" -> dw - clipW
            val offsetX = when (wrapped.horizontalAlign) {
                "left" -> 0f
                "right" -> dw - clipW
                else -> (dw - clipW) / 2f // "center"
            }
            // Align vertically: "center" -> center, "top" -> 0, "bottom" -> dh - clipH
            val offsetY = when (wrapped.verticalAlign) {
                "top" -> 0f
                "bottom" -> dh - clipH
                else -> (dh - clipH) / 2f // "center"
            }

            // The save and restore pair keeps the clip from leaking into later drawing on the same
            // canvas.
            canvas.save()
            // Offsets are relative to the bounds, so the clip rect is shifted by bounds.left and
            // bounds.top. With dw 1000, clipW 980 and center alignment, the clip runs from left +
            // 10 to left + 990.
            canvas.clipRect(
                bounds.left + offsetX, bounds.top + offsetY,
                bounds.left + offsetX + clipW, bounds.top + offsetY + clipH
            )
            wrapped.draw(canvas)
            canvas.restore()
        } else {
            wrapped.draw(canvas)
        }
    }

    override fun setAlpha(alpha: Int) { wrapped.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { wrapped.colorFilter = colorFilter }
    /**
     * Pixels outside the clip stay untouched, so the result is never reported as opaque.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        // The wrapped drawable gets the full bounds. Only the clip narrows what becomes visible.
        wrapped.setBounds(left, top, right, bottom)
    }

    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        // The wrapped drawable's visibility is updated first. The return value reports only this
        // wrapper's change.
        wrapped.setVisible(visible, restart)
        return super.setVisible(visible, restart)
    }

    /**
     * Having no intrinsic size lets the wrapper fill whatever bounds it is given.
     */
    override fun getIntrinsicWidth() = -1
    override fun getIntrinsicHeight() = -1

    // Callback delegation
    override fun invalidateDrawable(who: Drawable) {
        // With no host attached, invalidation hides the wrapped drawable instead of redrawing.
        if (callback == null) {
            wrapped.setVisible(false, false)
        } else {
            invalidateSelf()
        }
    }
    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
        // The wrapper passes itself as the source, because the host only knows the wrapper.
        callback?.scheduleDrawable(this, what, `when`)
    }
    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        callback?.unscheduleDrawable(this, what)
    }
}
