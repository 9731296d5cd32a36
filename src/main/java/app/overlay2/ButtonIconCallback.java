/*
 * Receives a loaded button icon. For a non-null image it applies the icon through
 * ButtonElementView.onIconLoaded, gives the button the element's full-size layout params and adds
 * it to the element view. A null result changes nothing.
 */
package app.overlay2;

import app.image.BackgroundRenderer;
import app.image.LoadedImage;

public final class ButtonIconCallback implements BackgroundRenderer {
    public final ButtonElementView buttonView;

    public ButtonIconCallback(ButtonElementView buttonElementView) {
        this.buttonView = buttonElementView;
    }

    @Override
    public final void onImageLoaded(LoadedImage loadedImage) {
        if (loadedImage != null) {
            ButtonElementView.onIconLoaded(this.buttonView, loadedImage);
            this.buttonView.button.setLayoutParams(this.buttonView.getMLayoutParams());
            this.buttonView.addView(this.buttonView.button);
        }
    }
}
