/*
 * Single-method callback, usable as a lambda, for an image load result.
 */
package app.image

/**
 * Receives the result of ImageLoader.loadImage: the decoded image, or null when the download or
 * decoding failed.
 */
fun interface BackgroundRenderer {
    fun onImageLoaded(image: LoadedImage?)
}
