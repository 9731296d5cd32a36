/*
 * Sets an image resource on an ImageView and tints it with one solid color through
 * ImageViewCompat, which handles tinting across platform versions.
 */
package app.menu;

import android.content.res.ColorStateList;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;

public abstract class ImageTinter {

    public static final void setTintedImage(@NonNull ImageView imageView, int drawableResId, int color) {
        imageView.setImageResource(drawableResId);
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color));
    }
}
