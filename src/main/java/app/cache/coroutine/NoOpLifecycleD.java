package app.cache.coroutine;

import app.callback.OverlayListener;

/**
 * Ignores both overlay events. Use it wherever an OverlayListener is required but nothing should
 * happen.
 */
public final class NoOpLifecycleD implements OverlayListener {
    /**
     * Called when the overlay is shown—but here it does nothing.
     */
    @Override
    public final void onShown() {
        // No-op
    }

    /**
     * Called when the overlay is dismissed—but here it does nothing.
     */
    @Override
    public final void onDismissed() {
        // No-op
    }
}
