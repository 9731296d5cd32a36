/*
 * Turns a loaded image into a button icon. onLoaded builds the drawable with
 * DrawableLoader.createIconDrawable at the given size. It then posts applyDrawable to the button,
 * which sets the drawable at the relative start or end and starts it if it is animatable.
 */
package app.content

import android.graphics.drawable.Drawable
import android.widget.Button
import app.answers.list.WMIconImageData
import app.image.BackgroundRenderer
import app.image.LoadedImage
import gif.AnimatableStarter

internal class ButtonDrawableCallback(
    private val loader: DrawableLoader,
    private val button: Button,
    private val width: Int,
    private val height: Int,
    private val position: WMIconImageData
) : BackgroundRenderer {
    override fun onLoaded(loaded: LoadedImage?) {
        // A null image leaves the button unchanged.
        if (loaded == null) return
        val drawable = DrawableLoader.createIconDrawable(
            loader = loader,
            button = button,
            loadedImage = loaded,
            width = width,
            height = height
        )
        // Only the exact string "after" puts the icon at the end; any other value, including
        // "After", puts it at the start.
        val isAfter = position.position == "after"
        // post queues the compound-drawable change on the thread that runs the button's view.
        button.post {
            applyDrawable(isAfter, button, drawable)
        }
    }
    private companion object {
        fun applyDrawable(isAfter: Boolean, button: Button, drawable: Drawable?) {
            if (isAfter) {
                button.setCompoundDrawablesRelative(null, null, drawable, null)
            } else {
                button.setCompoundDrawablesRelative(drawable, null, null, null)
            }
            AnimatableStarter.startIfAnimatable(drawable)
        }
    }
}
