package app.cache.coroutine;

import app.callback.OverlayListener;

/**
 * A "no-op" implementation of OverlayListener.
 * Its two methods simply do nothing.
 */
public final class NoOpLifecycleE implements OverlayListener {

    /**
     * Called when the overlay is shown.
     * Here, we intentionally do nothing.
     */
    @Override
    public final void onShown() {
        // no-op
    }

    /**
     * Called when the overlay is dismissed.
     * Here, we intentionally do nothing.
     *
     */
    @Override
    public final void onDismissed() {
        // no-op
    }
}
