/*
 * Shows an image model. The constructor creates an ImageView and starts loading imageSource, and
 * ImageLoadCallback attaches that view once an image arrives. With a null source nothing loads,
 * and the element shows only its base layers.
 */
package app.overlay2;

import android.content.Context;
import android.graphics.Rect;
import android.widget.ImageView;

import app.content.ImageElement;
import app.image.ImageLoader;

public final class ImageElementView extends BaseElementView {
    public ImageView imageView;

    public ImageElementView(Context context, ImageElement imageElement, Rect rect) {
        super(context, imageElement, rect);
        this.imageView = new ImageView(getMContext());
        String imageSource = ((ImageElement) getMModel()).imageSource;
        if (imageSource != null) {
            ImageLoader.load(getMContext(), imageSource, new ImageLoadCallback(this));
        }
    }

    public final ImageView getMImageView() {
        return this.imageView;
    }

    public final void setMImageView(ImageView imageView2) {
        this.imageView = imageView2;
    }
}
