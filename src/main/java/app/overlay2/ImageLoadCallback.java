/*
 * Completes an ImageElementView once its image loads. It sets the drawable, starts it if
 * animatable and adds the image view filling the element. A null result leaves the element without
 * an image.
 */
package app.overlay2;

import app.image.BackgroundRenderer;
import app.image.LoadedImage;

import gif.AnimatableStarter;

public final class ImageLoadCallback implements BackgroundRenderer {
    public final ImageElementView view;

    public ImageLoadCallback(ImageElementView imageElementView) {
        this.view = imageElementView;
    }

    @Override
    public final void onImageLoaded(LoadedImage loadedImage) {
        if (loadedImage != null) {
            this.view.getMImageView().setImageDrawable(loadedImage.drawable);
            AnimatableStarter.startIfAnimatable(loadedImage.drawable);
            this.view.getMImageView().setLayoutParams(this.view.getMLayoutParams());
            this.view.addView(this.view.getMImageView());
        }
    }
}
