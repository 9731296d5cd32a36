/*
 * Turns raw image bytes into a LoadedImage by choosing among SVG rendering, GIF decoding and plain
 * bitmap decoding. decodeBytes tries SVG detection first, then GIF, and finally hands anything
 * left to BitmapFactory, so a GIF that yields no frame still gets a bitmap attempt. SVGs are drawn
 * once into a bitmap no larger than the display, and animated GIFs keep their decoder inside a
 * GifDrawable. loadFromDisk reads a file from the app's internal files directory and sends it
 * through the same path, and failures are logged and returned as null.
 */
package app.image

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import app.logging.AppLogger
import app.svg.ReferenceResolver
import app.svg.SvgContext
import app.svg.SvgParser
import gif.BytesHolder
import gif.GifDecoder
import gif.GifDrawable
import java.io.ByteArrayInputStream
import java.io.File

/** The document size in pixels; 0 or less when it is not given in absolute units. */
private val ReferenceResolver.width: Float
    get() = getViewBox().width

private val ReferenceResolver.height: Float
    get() = getViewBox().height

/**
 * Converts the view box from origin plus size into RectF edges, e.g. x=10 and width=100 give left
 * 10 and right 110; null when there is no document or view box.
 */
private val ReferenceResolver.viewBox: RectF?
    get() = document?.viewBox?.let { RectF(it.x, it.y, it.x + it.width, it.y + it.height) }

object ImageDecoder {
    /**
     * Content is checked before the name, so a GIF served without an extension is still
     * recognised.
     */
    private fun isGif(path: String, bytes: ByteArray?): Boolean {
        if (bytes != null && bytes.size >= 6) {
            // GIF signature: GIF87a or GIF89a
            if (bytes[0] == 0x47.toByte() && bytes[1] == 0x49.toByte() && bytes[2] == 0x46.toByte()) {
                val version = String(bytes, 3, 3, Charsets.US_ASCII)
                if (version == "87a" || version == "89a") {
                    return true
                }
            }
        }

        val pathFileName = path.substringBefore('?').substringBefore('#').substringAfterLast('/')
        return pathFileName.endsWith(".gif", ignoreCase = true)
    }

    fun isSvg(path: String, bytes: ByteArray?): Boolean {
        // Null or empty bytes are never treated as SVG, even with an .svg name.
        if (bytes == null || bytes.isEmpty()) return false

        val pathFileName = path.substringBefore('?').substringBefore('#').substringAfterLast('/')
        if (pathFileName.endsWith(".svg", ignoreCase = true)) return true

        // Only the first 256 bytes are sniffed, so an XML prolog followed by a long comment before
        // <svg is recognised only if the name ends in .svg.
        val head = String(bytes, 0, bytes.size.coerceAtMost(256), Charsets.UTF_8).trimStart()
        if (head.startsWith("<svg", ignoreCase = true)) return true
        if (head.startsWith("<?xml", ignoreCase = true) && head.contains("<svg", ignoreCase = true)) return true

        return false
    }

    private fun renderSvg(bytes: ByteArray): Bitmap? {
        return try {
            val document = SvgParser.parse(ByteArrayInputStream(bytes))
            var w = document.width
            var h = document.height
            if (w <= 0 || h <= 0) {
                // Fall back to the view box when the document has no usable size
                val viewBox = document.viewBox
                if (viewBox != null) {
                    w = viewBox.width()
                    h = viewBox.height()
                }
            }
            // With neither a usable size nor a view box, a 512 by 512 canvas is used.
            if (w <= 0 || h <= 0) {
                w = 512f
                h = 512f
            }
            // Keep the rendered bitmap within the display size, preserving the aspect ratio
            val metrics = Resources.getSystem().displayMetrics
            val maxSide = maxOf(metrics.widthPixels, metrics.heightPixels).coerceAtLeast(1).toFloat()
            // Images are only shrunk, never enlarged: on a 1080x2400 display a 4800x1200 SVG gets
            // scale 0.5 and a 2400x600 bitmap, while a 100x50 one stays 100x50.
            val scale = (maxSide / maxOf(w, h)).coerceAtMost(1f)
            val bitmap = Bitmap.createBitmap(
                (w * scale).toInt().coerceAtLeast(1),
                (h * scale).toInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            if (scale < 1f) {
                canvas.scale(scale, scale)
            }

            val svgContext = SvgContext()
            document.render(canvas, svgContext)
            bitmap
        } catch (e: Exception) {
            AppLogger.remoteLogger.error("===ERR renderSvgToBitmap, err " + e.localizedMessage)
            null
        }
    }

    fun decodeBytes(path: String, bytes: ByteArray): LoadedImage? {
        try {
            if (isSvg(path, bytes)) {
                // An SVG that fails to render ends decoding with null instead of falling back to
                // BitmapFactory.
                val renderedBitmap = renderSvg(bytes) ?: return null
                val drawable = BitmapDrawable(Resources.getSystem(), renderedBitmap)
                return LoadedImage(renderedBitmap, drawable)
            }
            if (isGif(path, bytes)) {

                val decoder = GifDecoder()
                decoder.parse(bytes)

                val frameCount = decoder.frameCount
                if (frameCount > 1) {
                    // Animated GIF - use GifDrawable
                    val gifDrawable = GifDrawable(decoder)
                    val firstFrame = gifDrawable.currentFrame
                    if (firstFrame != null) {
                        // The raw bytes travel with the image in a BytesHolder; a null first frame
                        // falls through to BitmapFactory below.
                        return LoadedImage(firstFrame, gifDrawable, BytesHolder(bytes))
                    }
                } else if (frameCount == 1) {
                    // Static GIF - get the first frame as bitmap
                    if (frameCount > 0) {
                        // With exactly one frame this index arithmetic always yields 0.
                        decoder.currentFrameIndex = (decoder.currentFrameIndex + 1) % frameCount
                    }
                    val frame = decoder.getNextFrame()
                    if (frame != null) {
                        // The frame is copied into a new immutable ARGB_8888 bitmap rather than
                        // handing out the decoder's own bitmap.
                        val bitmap = frame.copy(Bitmap.Config.ARGB_8888, false)
                        val drawable = BitmapDrawable(Resources.getSystem(), bitmap)
                        return LoadedImage(bitmap, drawable)
                    }
                }
            }

            // Reached for non-GIF raster data and for GIFs with zero frames or no usable frame;
            // BitmapFactory returns null for data it cannot decode.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmap == null) {
                return null
            }
            val drawable = BitmapDrawable(Resources.getSystem(), bitmap)
            return LoadedImage(
                bitmap,
                drawable,
            )

        } catch (ex: Exception) {
            AppLogger.remoteLogger.error("decodeBytesToImage $path, err ${ex.localizedMessage}")
        }
        return null
    }

    fun loadFromDisk(context: Context?, imageFileName: String): LoadedImage? {
        try {
            if (context != null) {
                val file = File(context.filesDir, imageFileName)
                // A null context or a missing file gives null without logging; the file name also
                // serves as the path for format sniffing.
                if (file.exists()) {
                    val bytes = context.openFileInput(imageFileName).use { inputStream ->
                        inputStream.readBytes()
                    }
                    return decodeBytes(imageFileName, bytes)
                }
            }
        } catch (ex: Exception) {
            AppLogger.remoteLogger.error("===ERR getLoadedImageFromDisk $imageFileName, err ${ex.localizedMessage}")
        }
        return null
    }
}
