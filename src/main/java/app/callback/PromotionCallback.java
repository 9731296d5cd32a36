package app.callback;

import app.action3.ItemAction;

/**
 * Interface for receiving promotion results.
 */
public interface PromotionCallback {
    /**
     * The action may be null, as when a backcover without an action is clicked.
     */
    void onResult(ItemAction action);
}
