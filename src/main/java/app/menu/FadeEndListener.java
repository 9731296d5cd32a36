/*
 * Puts a ViewGroup back into a settled state after a fade or height animation: full alpha, visible
 * or gone depending on the flag given at construction, and a wrap-content height.
 */
package app.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

public final class FadeEndListener extends AnimatorListenerAdapter {
    public final ViewGroup view;
    public final boolean visibleOnEnd;

    public FadeEndListener(ViewGroup view, boolean visibleOnEnd) {
        this.view = view;
        this.visibleOnEnd = visibleOnEnd;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(@NonNull Animator animation) {
        // Alpha is reset even when the view ends up gone, so a later show starts fully opaque
        // rather than at the faded value.
        this.view.setAlpha(1.0f);
        this.view.setVisibility(this.visibleOnEnd ? View.VISIBLE : View.GONE);
        ViewGroup.LayoutParams lp = this.view.getLayoutParams();
        // WRAP_CONTENT replaces the fixed height set during the animation so later content can
        // resize the view.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.view.setLayoutParams(lp);
    }
}
