/*
 * Animator listener that dismisses an overlay dialog when its animation ends and then runs an
 * optional continuation. The start, cancel and repeat events are ignored.
 */
package app.automation;

import android.animation.Animator;
import android.app.Dialog;

import synotor.core.ErrorFormatter;
import app.logging.SdkLogger;

import kotlin.jvm.functions.Function0;

public final class OverlayDismissListener implements Animator.AnimatorListener {
    public final Dialog dialog;
    public final Function0 onDismissed;

    public OverlayDismissListener(Dialog dialog, Function0 callback) {
        this.dialog = dialog;
        this.onDismissed = callback;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A failed dismiss is only logged, so the end of the animation still goes on to the
        // callback.
        try {
            this.dialog.dismiss();
        } catch (Exception e) {
            SdkLogger.error(ErrorFormatter.format(e, new StringBuilder("WMAutoStepAction.overlay dialog.dismiss failed: ")));
        }
        // Runs after the dismiss attempt even when dismiss threw an exception; a null callback is
        // skipped.
        Function0 callback = this.onDismissed;
        if (callback != null) {
            callback.invoke();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
