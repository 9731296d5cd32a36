/*
 * Wraps a Kotlin no-argument function as an animator listener so the function runs when the
 * animation ends; the other animator callbacks keep the adapter's empty defaults.
 */
package app.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AnimatorEndAction extends AnimatorListenerAdapter {
    public final Function0<Unit> action;

    public AnimatorEndAction(Function0<Unit> action) {
        this.action = action;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(@NonNull Animator animation) {
        // This also runs after a cancel, because Android calls onAnimationEnd after
        // onAnimationCancel.
        this.action.invoke();
    }
}
