/*
 * Image-load callback that puts the loaded drawable into a ShapeableImageView and then passes the
 * same drawable to AnimatableStarter.start.
 */
package app.content;

import androidx.annotation.Nullable;

import com.google.android.material.imageview.ShapeableImageView;

import gif.AnimatableStarter;
import app.image.BackgroundRenderer;
import app.image.LoadedImage;

public final class ImageDrawableSetter implements BackgroundRenderer {
    public final ShapeableImageView imageView;


    public ImageDrawableSetter(ShapeableImageView imageView) {
        super();
        this.imageView = imageView;
    }

    @Override
    public final void onImageLoaded(@Nullable LoadedImage drawable) {
        // A null load result leaves the image view unchanged.
        if (drawable != null) {
            this.imageView.setImageDrawable(drawable.drawable);
            AnimatableStarter.start(drawable.drawable);
        }


    }
}
