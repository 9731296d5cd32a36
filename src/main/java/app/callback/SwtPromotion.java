/*
 * Presents an element-targeted promotion whose overlay can be a translucent scrim with a cut-out
 * around the highlighted element. When the experience's root visual style defines a backcover and
 * the widget is a SpotlightOverlayView, createOverlayLayout builds that scrim, hands it to the
 * spotlight and routes its taps through onBackcoverClicked; otherwise the superclass layout is
 * used. setTargetView must run after the content view exists: it wires trigger handling to the
 * flow session and then anchors the overlay to the target element.
 */
package app.callback;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.action3.ItemAction;
import app.carousel.StyleUtils;
import app.content.WidgetObject;
import app.action2.FindElementAction;
import app.logging.SdkLogger;
import app.overlay.AnimatedOverlayView;
import app.overlay.ElementOverlayView;
import app.overlay.HighlightScrimView;
import app.overlay.SpotlightOverlayView;
import app.registry.StepController;
import app.cache.coroutine.SessionResultHandler;
import app.cache.coroutine.ViewRectTask;
import app.style.BackgroundStyle;
import app.style.StyleAndAction;
import tracking.ComponentDefinition;

import kotlin.Unit;

/**
 * Element-targeted promotion that can draw a backcover with a hole
 * around the highlighted element.
 */
public final class SwtPromotion extends OverlayPresenter {

    public SwtPromotion(FindElementAction action, ViewRectTask task, SessionResultHandler handler) {
        super(action, task, handler);
    }

    @Override
    public final FrameLayout createOverlayLayout(Context scope, View widgetView, int containerWidth, int containerHeight) {

        WidgetObject componentRoot;
        ComponentDefinition activePresentation = experience.getComponentDefinition();
        // Any missing link in the chain from component definition to root element to style yields
        // no backcover, which sends control to the superclass layout.
        StyleAndAction resolvedBackcover =
                (activePresentation == null ||
                        (componentRoot = activePresentation.rootVisualElement) == null ||
                        componentRoot.style == null) ? null : componentRoot.style.getBackcover();

        if (resolvedBackcover == null || !(widgetView instanceof SpotlightOverlayView)) {
            return super.createOverlayLayout(scope, widgetView, containerWidth, containerHeight);
        }

        ItemAction backcoverClickAction = resolvedBackcover.getAction();
        BackgroundStyle backcoverBackgroundStyle = resolvedBackcover.getStyle();
        String backgroundColorHex = backcoverBackgroundStyle == null ? null : backcoverBackgroundStyle.getBackground();
        Integer parsedColor = StyleUtils.parseColor(backgroundColorHex, null);
        // An unset or unparseable background falls back to opaque black.
        int opaqueBackgroundColor = parsedColor != null
                ? parsedColor
                : Color.parseColor("#000000");

        BackgroundStyle opacityStyle = resolvedBackcover.getStyle();
        float backcoverOpacity = opacityStyle != null
                ? opacityStyle.getOpacity()
                : 0.5f;
        // Opacity defaults to 0.5 when the backcover has no style and is truncated to an alpha
        // value: 0.5 gives 127, 1.0 gives 255.
        int alphaComponent = (int) (backcoverOpacity * 255.0f);

        // The parsed color's own alpha is dropped; only its red, green and blue channels are kept
        // under the opacity-derived alpha.
        int backcoverFillColor = Color.argb(
                alphaComponent,
                Color.red(opaqueBackgroundColor),
                Color.green(opaqueBackgroundColor),
                Color.blue(opaqueBackgroundColor)
        );

        HighlightScrimView backcoverHoleView = new HighlightScrimView(scope, containerWidth, containerHeight);
        backcoverHoleView.setLayoutParams(new ViewGroup.LayoutParams(containerWidth, containerHeight));
        // Clickable so the scrim consumes taps on the dimmed area instead of passing them to views
        // beneath, sending each one to onBackcoverClicked.
        backcoverHoleView.setClickable(true);
        backcoverHoleView.setTag("SYNOTOR_VIEW");
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, which keeps the scrim out of the accessibility
        // tree.
        backcoverHoleView.setImportantForAccessibility(2);
        backcoverHoleView.setScrimColor(backcoverFillColor);
        // 4dp corner radius
        backcoverHoleView.cornerRadiusX = (int) (Resources.getSystem().getDisplayMetrics().density * 4.0f);
        // With a density of 2.625 both radii come to 10 pixels, truncated from 10.5.
        backcoverHoleView.cornerRadiusY = (int) (Resources.getSystem().getDisplayMetrics().density * 4.0f);
        // The radii are set as plain fields, so a redraw is requested explicitly to apply them.
        backcoverHoleView.invalidate();
        backcoverHoleView.setOnClickListener(visibleView -> onBackcoverClicked(backcoverClickAction, this, visibleView));

        SpotlightOverlayView spotlight = (SpotlightOverlayView) widgetView;
        // The spotlight keeps a reference to the scrim, while the scrim itself is returned as the
        // overlay layout.
        spotlight.setBackcoverHoleView(backcoverHoleView);

        return backcoverHoleView;
    }

    public final void setTargetView(View targetView, RectF anchorRect) {
        AnimatedOverlayView content = this.contentView;
        // Only an ElementOverlayView can be anchored; if the content view is not yet created, this
        // logs and leaves everything unchanged.
        if (!(content instanceof ElementOverlayView)) {
            SdkLogger.error("WMSwtPromotion", "setView called before promotion view was created");
            return;
        }

        ElementOverlayView overlayView = (ElementOverlayView) content;
        SwtPromotion promotion = this;
        // Acts on a trigger only when the callback is a SessionResultHandler. It completes the
        // current step, closes the flow controller's presenter, then clears that presenter
        // reference.
        overlayView.setOnTriggerFired(trigger -> {
            PromotionCallback callback = promotion.callback;
            if (!(callback instanceof SessionResultHandler)) {
                callback = null;
            }
            SessionResultHandler resultCallbackAdapter = (SessionResultHandler) callback;
            if (resultCallbackAdapter != null) {
                StepController stepController = resultCallbackAdapter.flowController.flowSession;
                if (stepController != null) {
                    stepController.completeStep(trigger);
                }

                OverlayPresenter promotionFacade = resultCallbackAdapter.flowController.currentRunner;
                if (promotionFacade != null) {
                    promotionFacade.closeOverlay();
                }

                // Cleared even when no presenter was set, so the flow controller never keeps one
                // after a trigger.
                resultCallbackAdapter.flowController.currentRunner = null;
            }
            return Unit.INSTANCE;
        });

        // Anchoring happens after the trigger handler is set, and only a SpotlightOverlayView is
        // then shown explicitly.
        overlayView.attachToTarget(targetView, anchorRect);
        if (content instanceof SpotlightOverlayView) {
            ((SpotlightOverlayView) content).showOverlay();
        }
    }

    /**
     * The overlay closes first, and only when the action asks to close after running; the
     * callback, when set, still receives the action, even a null one.
     */
    public static void onBackcoverClicked(ItemAction backcoverAction, SwtPromotion promotion, View view) {
        if (backcoverAction != null && backcoverAction.closeAfterAction) {
            promotion.closeOverlay(backcoverAction);
        }
        PromotionCallback resultCallback = promotion.callback;
        if (resultCallback != null) {
            resultCallback.onResult(backcoverAction);
        }
    }
}
