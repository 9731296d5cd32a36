/*
 * Pairs an OverlayPositionListener with an ElementViewBuilder whose layoutObserver field holds an
 * observer the listener may be registered on. The detach callback clears both registrations, nulls
 * that field and removes itself from the view, so it fires only once.
 */
package app.carousel;

import android.view.View;
import android.view.ViewTreeObserver;

import org.jetbrains.annotations.NotNull;

// Unregisters the global layout listener once the view leaves the window.
public final class GlobalLayoutDetacher
        implements View.OnAttachStateChangeListener {

    @NotNull
    public final OverlayPositionListener listener;
    @NotNull
    public final ElementViewBuilder tracker;

    public GlobalLayoutDetacher(
            @NotNull OverlayPositionListener listener,
            @NotNull ElementViewBuilder tracker
    ) {

        this.listener = listener;

        this.tracker = tracker;
    }

    @Override
    public final void onViewAttachedToWindow(@NotNull View view) {
        // Attaching does nothing beyond a null check; the listener is not registered again here.
        view.getClass();
    }

    @Override
    public final void onViewDetachedFromWindow(@NotNull View view) {

        view.getClass();

        // Removing a listener from a dead ViewTreeObserver throws IllegalStateException, hence the
        // isAlive checks.
        if (view.getViewTreeObserver().isAlive()) {

            view.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(listener);
        }

        ViewTreeObserver currentObserver = tracker.layoutObserver;

        if (currentObserver != null &&
                currentObserver.isAlive()) {

            currentObserver = tracker.layoutObserver;

            if (currentObserver != null) {

                currentObserver
                        .removeOnGlobalLayoutListener(listener);
            }
        }

        // Cleared even when the cached observer was already dead, so no stale observer outlives
        // the detach.
        tracker.layoutObserver = null;

        view.removeOnAttachStateChangeListener(this);
    }
}
