/*
 * Finishes a MenuView2 exit animation: when the animator ends, it runs the owner's deferred action
 * if one is set, then clears the exit state that the owner holds.
 */
package app.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function0;

public final class CollapseEndListener extends AnimatorListenerAdapter {
    public final MenuView2 owner;

    public CollapseEndListener(MenuView2 owner) {
        this.owner = owner;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(@NonNull Animator animation) {
        Function0 function0 = this.owner.getPendingAction();
        if (function0 != null) {
            function0.invoke();
        }
        // These fields are cleared only after the action runs, so the action still sees the owner
        // in its exiting state with its exit animator set.
        this.owner.setPendingAction(null);
        this.owner.setExitAnimator(null);
        this.owner.setExiting(false);
    }
}
