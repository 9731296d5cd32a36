package app.cache.coroutine;

import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;

import app.callback.OverlayListener;
import app.callback.OverlayPresenter;
import app.callback.PromotionCallback;
import app.callback.SwtPromotion;
import app.element.WeakViewListener;
import app.elementdesc.ElemDescriptor;
import app.elementdesc.ElementDescription;
import app.flow.BaseUiElement;
import app.registry.StepController;

/**
 * An [OverlayListener] that:
 * 1) When shown, passes the target view and its element frame to the current
 *    [SwtPromotion.setTargetView(...)].
 * 2) When dismissed, tears down the current runner and replays the current step.
 */
public final class ViewRectTask implements OverlayListener {
    /** The owning controller (needed to access currentRunner and flowSession). */
    public final FlowController controller;

    /** The View that carries the flow element. */
    public final View view;

    /** Listener whose callback holds the element description. */
    public final WeakViewListener source;

    /**
     * The controller supplies currentRunner and flowSession when the overlay is shown and
     * dismissed.
     */
    public ViewRectTask(@NonNull FlowController controller,
                        @NonNull View view,
                        @NonNull WeakViewListener source) {
        this.controller = controller;
        this.view = view;
        this.source = source;
    }

    /**
     * Called when the overlay is shown.
     * Forward the target view's rect to the current SwtPromotion.
     */
    @Override
    public final void onShown() {
        OverlayPresenter promo = this.controller.currentRunner;
        // Precondition: currentRunner must be a non-null SwtPromotion here. A runner of another
        // type throws ClassCastException, and a null runner throws NullPointerException at
        // setTargetView.
        SwtPromotion swt = (SwtPromotion) promo;
        View targetView = this.view;

        // Extract the element frame from our ElementDescription (if available)
        RectF webElemFrame = null;
        // The frame stays null when there is no description or no web descriptor, and
        // setTargetView then receives a null frame.
        ElementDescription desc = source.callback.source;
        if (desc != null) {
            ElemDescriptor web = desc.webElemDesc;
            if (web != null) {
                webElemFrame = web.elemFrame;
            }
        }
        swt.setTargetView(targetView, webElemFrame);
    }

    /**
     * Called when the overlay is dismissed.
     * 1) Tear down any currently running promotion.
     * 2) Re-play the current step.
     */
    @Override
    public final void onDismissed() {
        // 1) Tear down the current runner, no action callback.
        OverlayPresenter currentPromo = this.controller.currentRunner;
        // With no runner the teardown is skipped, but the step is still replayed below.
        if (currentPromo != null) {
            currentPromo.closeOverlay();
        }

        // 2) Replay the current step on the controller's flowSession (if it exists).
        StepController session = this.controller.flowSession;
        if (session != null) {
            BaseUiElement currentStep = session.currentStep;
            if (currentStep != null) {
                // Teardown runs before replay, so the old runner is dismissed before the step
                // plays again. The replay needs both a session and a current step.
                session.playStep(currentStep);
            }
        }
    }
}
