/*
 * Animator listener that removes a pulsing tap indicator from its container when the animation
 * ends, then runs an optional continuation. The start, cancel and repeat events are ignored, so
 * cleanup is tied to the end event alone.
 */
package app.automation;

import android.animation.Animator;
import android.view.ViewGroup;

import synotor.core.ErrorFormatter;
import app.logging.SdkLogger;
import ui.PulseView;

import kotlin.jvm.functions.Function0;

public final class TapIndicatorRemoveListener implements Animator.AnimatorListener {
    public final ViewGroup container;
    public final PulseView indicator;
    public final Function0 onRemoved;

    public TapIndicatorRemoveListener(ViewGroup container, PulseView indicator, Function0 callback) {
        this.container = container;
        this.indicator = indicator;
        this.onRemoved = callback;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A failed removal is only logged, so the continuation still runs afterwards.
        try {
            this.container.removeView(this.indicator);
        } catch (Exception e) {
            SdkLogger.error(ErrorFormatter.format(e, new StringBuilder("WMAutoStepAction.remove tap indicator failed: ")));
        }
        // Invoked even when removeView threw an exception; a null callback is skipped.
        Function0 callback = this.onRemoved;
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
