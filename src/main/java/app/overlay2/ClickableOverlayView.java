/*
 * Wraps an element model in a base element view and, when the model carries an action, passes that
 * action to a promotion callback each time the view is clicked.
 */
package app.overlay2;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import app.action3.ItemAction;
import app.callback.PromotionCallback;
import app.content.JsonModelVariantA;

public final class ClickableOverlayView extends BaseElementView {

    public final PromotionCallback listener;

    public ClickableOverlayView(Context context, JsonModelVariantA model, Rect rect, PromotionCallback listener) {
        super(context, model, rect);
        model.getClass();
        this.listener = listener;
        // If the model has no action, no click listener is set and the view ignores clicks.
        final ItemAction action = model.action;
        if (action != null) {
            setOnClickListener((View v) -> {
                handleClick(this, action, v);
            });
        }
    }

    public static final void handleClick(ClickableOverlayView overlayView, ItemAction action, View v) {
        PromotionCallback callback = overlayView.listener;
        // A null listener turns the click into a no-op.
        if (callback != null) {
            callback.onResult(action);
        }
    }
}
