/*
 * Bundles a decoded image's bitmap and drawable with raw GIF bytes, which ImageDecoder sets only
 * for animated GIFs.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import gif.BytesHolder

data class LoadedImage(
    @JvmField val bitmap: Bitmap,
    @JvmField val drawable: Drawable,
    @JvmField val gif: BytesHolder? = null,
) {
    override fun toString(): String {
        return "WMLoadedImage(bitmap=$bitmap, drawable=$drawable, gif=$gif)"
    }
}
