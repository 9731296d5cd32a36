/*
 * Loads an image by URL, preferring a copy cached in the app's internal files and otherwise
 * downloading it with the shared OkHttp client. The cache file name is derived from the URL,
 * looked up through ImageDecoder.loadFromDisk, and written only after the downloaded bytes decode.
 * The listener receives the decoded image, or null when the download or decoding fails.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import app.logging.AppLogger
import app.net.BytesCallback
import app.net.HttpHelper
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Request

object ImageLoader {

    init {
        val resultCallback = ResultCallbackWrapper { path, bitmap ->
            dispatchBitmap(path, bitmap)
        }
    }

    @JvmField
    val cache = ConcurrentHashMap<String, List<ResultCallback<Bitmap?>>>()

    private fun dispatchBitmap(path: String, bitmap: Bitmap?) {
        try {

            // Every waiting callback receives the same result, including null.
            cache.get(path)?.forEach { it.onResult(bitmap) }

            // it should be removed regardless of bitmap value.
            if (cache.containsKey(path)) {
                cache.remove(path)
            }

        } catch (ex: Exception) {
            AppLogger.remoteLogger.error("failed to handle with bitmap ${ex.message}")
        }

    }



    private fun onImageDownloaded(
        path: String, context: Context,
        imageFileName: String,
        listener: BackgroundRenderer, bytes: ByteArray?,
        isOK: Boolean,
    ) {
        // A failed request or missing body reports null straight away without touching the disk.
        if (isOK && bytes != null) {

            val loadedImage = ImageDecoder.decodeBytes(path, bytes)

            // Only bytes that decode are saved, so content that cannot be decoded is downloaded
            // again on every later load.
            if (loadedImage != null) {
                var fos: FileOutputStream? = null
                try {
                    fos = context.openFileOutput(imageFileName, Context.MODE_PRIVATE)
                    fos.write(bytes)
                    fos.flush()
                } catch (ex: Exception) {
                    AppLogger.remoteLogger.error("===ERR saveImageToDisk $imageFileName , err ${ex.localizedMessage}")
                } finally {
                    try {
                        fos?.close()
                    } catch (ex: Exception) {
                        AppLogger.remoteLogger.error(ex.message)
                    }
                }
            }
            listener.onImageLoaded(loadedImage)
        } else {
            AppLogger.error("failed to download img")
            listener.onImageLoaded(null)
        }
    }

    @JvmStatic
    fun loadImage(
        context: Context,
        path: String,
        listener: BackgroundRenderer,
    ) {
        var imageFileName: String
        try {
            imageFileName = pathDigest(path) + "_" + path.split("/").last()
        } catch (ex: Exception) {
            imageFileName = path
        }

        try {
            // A cache hit is reported synchronously on the calling thread; a miss is reported
            // later through the network callback.
            val diskImage = ImageDecoder.loadFromDisk(context, imageFileName)
            if (diskImage != null) {
                listener.onImageLoaded(diskImage)
            } else {
                val onDownloaded: (ByteArray?, Boolean) -> Unit =
                    { bytes, isOK -> onImageDownloaded(path,context,imageFileName,listener, bytes,isOK) }
                // The response is delivered on the main thread
                val handler = Handler(Looper.getMainLooper())
                val request = Request.Builder().url(path).build()
                HttpHelper.client.newCall(request).enqueue(BytesCallback(handler, onDownloaded))
            }
        } catch (ex: Exception) {
            AppLogger.remoteLogger.error("===ERR getImageBitmapFromDisk  $imageFileName  , err " + ex.localizedMessage)
        }

    }

    /**
     * SHA-256 yields 32 bytes, so the result is always 64 lowercase hex characters.
     */
    private fun pathDigest(path: String): String =
        MessageDigest.getInstance("SHA-256").digest(path.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Same as [loadImage]. */
    @JvmStatic
    fun load(context: Context, path: String, listener: BackgroundRenderer) = loadImage(context, path, listener)

    /** A failed load (null result) is reported through [onError]. */
    fun loadImage(context: Context, path: String, callback: Callback) =
        loadImage(context, path, BackgroundRenderer { image ->
            if (image != null) callback.onImageLoaded(image)
            else callback.onError(Exception("failed to load image $path"))
        })

    /**
     * Result interface for the Callback overload of loadImage: success always carries a non-null
     * image, and a null result arrives at onError instead.
     */
    interface Callback {
        fun onImageLoaded(image: LoadedImage)
        fun onError(exception: Exception)
    }
}
