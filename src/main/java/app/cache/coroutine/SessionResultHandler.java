package app.cache.coroutine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.action.ActionHandler;
import app.action3.ItemAction;
import app.callback.PromotionCallback;
import app.flow.FlowElement;
import app.synotor.info.ItemInfoNotifier;

/**
 * A PromotionCallback that:
 *  - Routes any UserAction produced by the UI to:
 *      1. ItemInfoNotifier.notifyAction(flowElement, action)
 *      2. listener.handleAction(flowElement, action)
 *
 */
public final class SessionResultHandler implements PromotionCallback {
    /**
     * Every action is reported against this flow element, both to the notifier and to the
     * listener.
     */
    public final FlowElement flowElement;
    public final ActionHandler listener;
    public final FlowController flowController;


    public SessionResultHandler(@NonNull FlowElement flowElement, @NonNull ActionHandler listener, @NonNull FlowController flowController) {
        this.flowElement = flowElement;
        this.listener = listener;
        this.flowController = flowController;
    }

    /**
     * Invoked by the UI layer when the user performs some action.
     * If `action` is non-null, we immediately:
     *   1. Notify ItemInfoNotifier.
     *   2. Forward the action back to the caller-supplied listener.
     */
    @Override
    public final void onResult(@Nullable ItemAction action) {
        // Null actions are dropped. The notifier sees each action before the listener handles it,
        // so keep this order if the listener depends on that.
        if (action != null) {
            ItemInfoNotifier.notifyAction(this.flowElement, action);
            this.listener.handleAction(this.flowElement, action);
        }
    }
}
