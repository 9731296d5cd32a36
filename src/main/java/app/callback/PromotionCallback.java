package app.callback;

import action.PromotionAction;

/**
 * Interface for receiving promotion results.
 */
public interface PromotionCallback {
    /**
     * The action may be null, as when a backcover without an action is clicked.
     */
    void onResult(PromotionAction action);
}
