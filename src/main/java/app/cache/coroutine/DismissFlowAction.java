package app.cache.coroutine;

import androidx.annotation.NonNull;

import app.callback.OverlayListener;
import app.callback.OverlayPresenter;
import app.callback.SurveyPromotion;

/**
 * Implementation of OverlayListener for an active survey promotion.
 * - When shown, if the current runner is a SurveyPromotion, calls its `create()` method.
 * - Ignores dismissal events.
 */
public final class DismissFlowAction implements OverlayListener {
    /**
     * Supplies the runner that is checked on every show.
     */
    public final FlowController controller;

    public DismissFlowAction(@NonNull  FlowController flowController) {
        this.controller = flowController;
    }

    /**
     * Called when the overlay is shown.
     * 1) Retrieve the currently active runner.
     * 2) If it’s a SurveyPromotion, invoke `create()`.
     */
    @Override
    public final void onShown() {
        OverlayPresenter runner = this.controller.currentRunner;
        SurveyPromotion promo;
        // instanceof is false for null, so a missing runner and a non-survey runner both leave
        // promo null.
        if(runner instanceof SurveyPromotion) {
            promo = (SurveyPromotion) runner;
        }else {
            promo = null;
        }

        // If promo is non-null, call its create() method. Otherwise do nothing.
        if (promo != null) {
            // Only a survey runner gets create() on show. Dismissal never triggers anything.
            promo.create();
        }
    }

    /**
     * Called when the overlay is dismissed.
     * We do nothing here.
     */
    @Override
    public final void onDismissed() {
        // no-op
    }
}
