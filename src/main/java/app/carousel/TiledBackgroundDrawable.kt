/*
 * Paints a bitmap, or the current frame of a GifDrawable, across its bounds with CSS-like size,
 * alignment, repeat and a limited scale/rotate transform. Each draw rebuilds a local matrix for a
 * BitmapShader and fills the bounds with it. The drawable registers itself as a weak callback on
 * the GIF, so frame invalidations redraw this drawable. If this drawable has no callback, those
 * invalidations stop the GIF instead. Alpha, colour filter and visibility are passed on to the GIF
 * as well.
 */
package app.carousel

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable
import app.image.LoadedImage
import gif.AnimatableStarter
import gif.GifDrawable
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min

internal class TiledBackgroundDrawable(
    loaded: LoadedImage,
    internal val horizontalAlign: String,
    internal val verticalAlign: String,
    internal val backgroundSize: String,
    private val backgroundRepeat: String,
    private val transform: String
) : Drawable(), Drawable.Callback {

    /**
     * Used only when there is no GIF or the GIF gives no current frame.
     */
    internal val bitmap = loaded.bitmap
    internal val nestedDrawable = loaded.drawable as? GifDrawable
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val matrix = Matrix()
    /**
     * The shader is cached and rebuilt only when the frame object or the tile mode changes.
     */
    private var tileShader: BitmapShader? = null
    private var lastBitmap: Bitmap? = null
    private var lastTileMode: Shader.TileMode? = null

    init {
        nestedDrawable?.callbacks?.add(WeakReference(this))
    }

    override fun draw(canvas: Canvas) {
        val frame = nestedDrawable?.currentFrame ?: bitmap
        val bounds = bounds
        if (bounds.isEmpty) return

        val bmpW = frame.width.toFloat()
        val bmpH = frame.height.toFloat()
        val viewW = bounds.width().toFloat()
        val viewH = bounds.height().toFloat()
        // Tiling is chosen by either backgroundRepeat "repeat" or backgroundSize "tile".
        val tile = backgroundRepeat == "repeat" || backgroundSize == "tile"

        // Parses a single percentage such as "50%" to 50; two-value forms like "50% 50%" contain a
        // space and give null.
        val pct = backgroundSize.trim().takeIf { it.endsWith("%") && it.contains(" ").not() }
            ?.removeSuffix("%")?.toFloatOrNull()

        val tileMode = if (tile) Shader.TileMode.REPEAT else Shader.TileMode.CLAMP
        // The identity check means each new frame bitmap object gets a fresh shader.
        if (tileShader == null || lastBitmap !== frame || lastTileMode !== tileMode) {
            lastBitmap = frame
            lastTileMode = tileMode
            tileShader = BitmapShader(frame, tileMode, tileMode)
        }
        val shader = tileShader!!
        matrix.reset()

        if (tile) {
            // A percentage sizes tiles relative to view width, e.g. 50% of a 400px view with a
            // 100px bitmap gives scale 2 and 200px tiles; without one, tiles keep their native
            // size.
            val tileScale = pct?.let { it / 100f * viewW / bmpW } ?: 1f
            if (tileScale != 1f) matrix.setScale(tileScale, tileScale)
            val tileW = bmpW * tileScale
            val tileH = bmpH * tileScale
            val frontalAligning = alignOffset(horizontalAlign, viewW, tileW)
            val verticalAligning = alignOffset(verticalAlign, viewH, tileH)
            matrix.postTranslate(bounds.left + frontalAligning, bounds.top + verticalAligning)
        } else if (backgroundSize == "100% 100%" || backgroundSize == "stretch") {
            // Stretch scales each axis separately, so the aspect ratio is not kept.
            matrix.setScale(viewW / bmpW, viewH / bmpH)
            matrix.postTranslate(bounds.left.toFloat(), bounds.top.toFloat())
        } else if (pct != null) {
            // Uniform scale from width only, e.g. 25% of a 400px view with a 200px bitmap gives
            // 0.5, a 100px image and a centred x offset of 150.
            val scale = pct / 100f * viewW / bmpW
            val scaledW = bmpW * scale
            val frontalAligning = when (horizontalAlign) {
                "left" -> 0f; "right" -> viewW - scaledW; else -> (viewW - scaledW) / 2f
            }
            val scaledH = bmpH * scale
            val verticalAligning = when (verticalAlign) {
                "top" -> 0f; "bottom" -> viewH - scaledH; else -> (viewH - scaledH) / 2f
            }
            matrix.setScale(scale, scale)
            matrix.postTranslate(bounds.left + frontalAligning, bounds.top + verticalAligning)
        } else {
            // "contain"/"fit" use the smaller ratio; any other value uses the larger (cover), e.g.
            // a 400x200 view and 100x100 bitmap give 2 versus 4.
            val scale = if (backgroundSize == "contain" || backgroundSize == "fit") {
                min(viewW / bmpW, viewH / bmpH)
            } else {
                max(viewW / bmpW, viewH / bmpH)
            }
            val scaledW = bmpW * scale
            val frontalAligning = when (horizontalAlign) {
                "left" -> 0f; "right" -> viewW - scaledW; else -> (viewW - scaledW) / 2f
            }
            val scaledH = bmpH * scale
            val verticalAligning = when (verticalAlign) {
                "top" -> 0f; "bottom" -> viewH - scaledH; else -> (viewH - scaledH) / 2f
            }
            matrix.setScale(scale, scale)
            matrix.postTranslate(bounds.left + frontalAligning, bounds.top + verticalAligning)
        }

        if (transform.isNotBlank()) {
            // Only the first two-argument scale(x, y) is used, pivoting at half the view size and
            // applied after placement.
            val scaleMatch = Regex("scale\\(\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*\\)").find(transform)
            if (scaleMatch != null) {
                val scaleX = scaleMatch.groupValues[1].toFloatOrNull() ?: 1f
                val scaleY = scaleMatch.groupValues[2].toFloatOrNull() ?: 1f
                val transformMatrix = Matrix()
                transformMatrix.setScale(scaleX, scaleY, viewW / 2f, viewH / 2f)
                matrix.postConcat(transformMatrix)
            }

            // Only degree-unit rotations are read, applied after any scale.
            val rotateMatch = Regex("rotate\\(\\s*(-?[\\d.]+)deg\\s*\\)").find(transform)
            if (rotateMatch != null) {
                val angle = rotateMatch.groupValues[1].toFloatOrNull() ?: 0f
                matrix.postRotate(angle, viewW / 2f, viewH / 2f)
            }
        }

        shader.setLocalMatrix(matrix)
        paint.shader = shader
        canvas.drawRect(bounds, paint)
    }

    /**
     * A GIF frame change redraws this drawable while it has a host; with no callback the GIF is
     * stopped instead of animating unseen.
     */
    override fun invalidateDrawable(drawable: Drawable) {
        if (callback == null) nestedDrawable?.stop()
        else invalidateSelf()
    }

    /**
     * Scheduling is forwarded under this drawable's identity so the host schedules against the
     * drawable it knows.
     */
    override fun scheduleDrawable(drawable: Drawable, runnable: Runnable, time: Long) = callback?.scheduleDrawable(this, runnable, time) ?: Unit

    /**
     * Alpha goes to both this paint and the GIF's bitmap paint so either frame source looks the
     * same.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; nestedDrawable?.apply { bitmapPaint.alpha = alpha; invalidateSelf() }; invalidateSelf() }

    override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter; nestedDrawable?.apply { bitmapPaint.colorFilter = filter; invalidateSelf() }; invalidateSelf() }

    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        val result = super.setVisible(visible, restart)
        nestedDrawable?.setVisible(visible, restart)
        // Becoming visible restarts the GIF animation.
        if (visible) nestedDrawable?.let { AnimatableStarter.startIfAnimatable(it) }
        return result
    }

    override fun unscheduleDrawable(drawable: Drawable, runnable: Runnable) = callback?.unscheduleDrawable(this, runnable) ?: Unit

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * -1 reports no intrinsic size, so the drawable takes whatever bounds its host gives.
     */
    override fun getIntrinsicWidth(): Int = -1
    override fun getIntrinsicHeight(): Int = -1
    override fun getMinimumWidth(): Int = 0
    override fun getMinimumHeight(): Int = 0

    companion object {
        /**
         * Returns how far to shift the tile grid so a partial tile is split or pushed to the
         * start, e.g. 250 available and 100 tiles leave overflow 50: "center" gives -25,
         * "right"/"bottom" -50, others 0.
         */
        fun alignOffset(alignment: String, available: Float, tileSize: Float): Float {
            val remainder = available % tileSize
            if (remainder == 0f) return 0f
            val overflow = tileSize - remainder
            return when (alignment) {
                "center" -> -overflow / 2f
                "right", "bottom" -> -overflow
                else -> 0f
            }
        }
    }
}
