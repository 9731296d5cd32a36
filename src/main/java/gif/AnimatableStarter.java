/*
 * Starts a drawable's animation if it implements Animatable and is not already running; any other
 * drawable is left untouched.
 */
package gif;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public abstract class AnimatableStarter {
  public static final void startIfAnimatable(Drawable backend) {
    Animatable animatable = backend instanceof Animatable ? (Animatable) backend : null;
    if (animatable != null && !animatable.isRunning()) {
      animatable.start();
    }
  }

  /** Same as {@link #startIfAnimatable}. */
  public static final void start(Drawable backend) {
    startIfAnimatable(backend);
  }
}
