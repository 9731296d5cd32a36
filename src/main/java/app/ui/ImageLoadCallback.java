/*
 * Receives a loaded image, shows its drawable in the held ImageView and starts playback when that
 * drawable is animatable; a null result leaves the view unchanged.
 */
package app.ui;

import android.widget.ImageView;

import app.image.BackgroundRenderer;
import app.image.LoadedImage;

import gif.AnimatableStarter;

public final class ImageLoadCallback implements BackgroundRenderer {
  public final ImageView imageView;

  public ImageLoadCallback(ImageView imageView) {
    this.imageView = imageView;
  }

  @Override
  public void onImageLoaded(LoadedImage loadedImage) {
    if (loadedImage == null) {
      return;
    }
    imageView.setImageDrawable(loadedImage.drawable);
    AnimatableStarter.startIfAnimatable(loadedImage.drawable);
  }
}
