package app.cache.coroutine;

import app.callback.OverlayListener;

/**
 * No-op implementation of OverlayListener.
 * Does nothing when shown or dismissed.
 */
public final class NoOpLifecycleG implements OverlayListener {

    /**
     * Called when the overlay is shown.
     * No action is taken here.
     */
    @Override
    public final void onShown() {
        // intentionally empty
    }

    /**
     * Called when the overlay is dismissed.
     * No action is taken here.
     */
    @Override
    public final void onDismissed() {
        // intentionally empty
    }
}
