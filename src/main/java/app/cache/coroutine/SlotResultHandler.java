/*
 * Promotion callback bound to one survey: when the UI reports an action, it notifies
 * ItemInfoNotifier and then the supplied ActionHandler, passing the survey as the element to both.
 */
package app.cache.coroutine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.action.ActionHandler;
import app.action3.ItemAction;
import app.callback.PromotionCallback;
import app.event.DeepLinkCallback;
import app.survey.SurveyConfig;
import app.synotor.info.ItemInfoNotifier;

/**
 * A minimal `PromotionCallback` that:
 * - If the user triggers an action, notifies the ItemInfoNotifier and then
 *   forwards to `listener.handleAction(...)`.
 *
 */
public final class SlotResultHandler implements PromotionCallback {
    public final SurveyConfig survey;
    public final DeepLinkCallback deepLinkType;
    public final FlowController flowController;
    public final ActionHandler listener;


    public SlotResultHandler(
            @NonNull SurveyConfig survey,
            @NonNull DeepLinkCallback deepLinkType,
            @NonNull FlowController flowController,
            @NonNull ActionHandler listener
    ) {
        this.survey         = survey;
        this.deepLinkType   = deepLinkType;
        this.flowController = flowController;
        this.listener       = listener;
    }

    @Override
    public final void onResult(@Nullable ItemAction action) {
        // A null action is dropped, so neither the notifier nor the listener is called.
        if (action != null) {
            // The notifier is told before the listener, so anything the listener triggers runs
            // after the notification.
            ItemInfoNotifier.notifyAction(survey, action);
            listener.handleAction(survey, action);
        }
    }
}
