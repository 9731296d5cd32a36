/*
 * Animator listener that detaches the given overlay from its parent when an animation ends, and
 * cancelled animations also reach onAnimationEnd.
 */
package app.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import org.jetbrains.annotations.NotNull;

public final class RemoveOnAnimationEndListener extends AnimatorListenerAdapter {
    public final AnimatedOverlayView overlay;
    public RemoveOnAnimationEndListener(@NotNull final AnimatedOverlayView overlay) {
        super();
        this.overlay = overlay;
    }

    @Override
    public final void onAnimationEnd(@NotNull final Animator animation) {
        this.overlay.removeFromParent();
    }
}
