/*
 * Receives images from a background renderer and shows each one in a MenuHeaderView's logo,
 * posting the update through a main-looper Handler. Null results are dropped.
 */
package app.menu;

import android.os.Handler;
import android.os.Looper;

import app.image.BackgroundRenderer;
import app.image.LoadedImage;

import gif.AnimatableStarter;

public final class ImageLoadCallback implements BackgroundRenderer {
    public final MenuHeaderView host;

    public ImageLoadCallback(MenuHeaderView host) {
        this.host = host;
    }

    public static void applyImage(MenuHeaderView host, LoadedImage image) {
        host.logo.setImageDrawable(image.drawable);
        // Animated drawables are started after they are set, so they play inside the logo.
        AnimatableStarter.startIfAnimatable(image.drawable);
    }

    @Override
    public void onImageLoaded(LoadedImage img) {
        if (img == null) return;
        // Do UI stuff on the main thread
        new Handler(Looper.getMainLooper())
                .post(() -> applyImage(host, img));
    }
}
