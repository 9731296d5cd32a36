package app.image

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import app.logging.AppLogger
import app.net.BytesCallback
import app.net.HttpHelper
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Request

object ImageLoader {

    init {
        val resultCallback = ResultCallbackWrapper { path, bitmap ->
            dispatchBitmap(path, bitmap)
        }
    }

    private val pendingCallbacks = ConcurrentHashMap<String, List<ResultCallback<Bitmap?>>>()

    /**
     * Every callback registered for the path gets the result, null included, and the path's entry
     * is then dropped.
     */
    private fun dispatchBitmap(path: String, bitmap: Bitmap?) {
        try {

            pendingCallbacks.get(path)?.forEach { it.onResult(bitmap) }

            // it should be removed regardless of bitmap value.
            if (pendingCallbacks.containsKey(path)) {
                pendingCallbacks.remove(path)
            }

        } catch (ex: Exception) {
            AppLogger.remoteLogger.error("failed to handle with bitmap ${ex.message}")
        }

    }



    /**
     * Only bytes that decode are written to app-private storage. The raw bytes are stored, so SVG
     * and GIF files keep their source form and are decoded again by loadFromDisk. The listener is
     * told in every case, with null when decoding fails.
     */
    private fun onImageDownloaded(
        path: String, context: Context,
        imageFileName: String,
        listener: BackgroundRenderer, bytes: ByteArray?,
        isOK: Boolean,
    ) {
        if (isOK && bytes != null) {

            val loadedImage = ImageDecoder.decodeBytes(path, bytes)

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
            listener.onLoaded(loadedImage)
        } else {
            AppLogger.error("failed to download img")
            listener.onLoaded(null)
        }
    }

    /**
     * A disk hit calls the listener at once on the calling thread. A miss downloads the image and
     * answers on the main thread. Errors in this method are logged and the listener is not called.
     */
    fun loadImage(
        context: Context,
        path: String,
        listener: BackgroundRenderer,
    ) {
        var imageFileName: String
        try {
            imageFileName = path.split("/").last()
        } catch (ex: Exception) {
            imageFileName = path
        }

        try {
            val diskImage = ImageDecoder.loadFromDisk(context, imageFileName)
            if (diskImage != null) {
                listener.onLoaded(diskImage)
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

}
