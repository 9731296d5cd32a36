/*
 * Keeps one ElementState per element key in an insertion-ordered map guarded by lock. markTracked
 * and markElementInteracted create the entry on first use and set flags on it. isAttached reads
 * the view held in the entry's taggedView reference and clears that reference once the view has
 * left its window. Entries are never removed here.
 */
package app.element;

import android.view.View;

import java.lang.ref.Reference;
import java.util.LinkedHashMap;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class ViewTracker {
    public final LinkedHashMap<String, ElementState> cache = new LinkedHashMap<>();
    public final Object lock = new Object();

    /**
     * The view is fetched under the lock, but isAttachedToWindow is called after the lock is
     * released, so the second block must read the entry again.
     */
    public final boolean isAttached(@NotNull String elementKey) {
        View view;

        Object lock = this.lock;
        synchronized (lock) {
            ElementState state = (ElementState) this.cache.get(elementKey);

            if (state == null) {
                return false;
            }

            Reference taggedRef = state.taggedView;

            if (taggedRef == null) {
                return false;
            }

            view = (View) taggedRef.get();

            // A cleared reference counts as not attached, the same as a missing entry or no tagged
            // view.
            if (view == null) {
                return false;
            }
        }

        if (view.isAttachedToWindow()) {
            return true;
        }

        // The view is detached: drop the stale reference if it is still the tagged one.
        synchronized (this.lock) {
            ElementState state = (ElementState) this.cache.get(elementKey);

            if (state == null) {
                return false;
            }

            Reference taggedRef = state.taggedView;
            View currentTagged = null;

            if (taggedRef != null) {
                currentTagged = (View) taggedRef.get();
            }

            // The reference is cleared only if the same view is still tagged; a view tagged by
            // another thread in the meantime is kept.
            if (currentTagged == view) {
                state.taggedView = null;
            }

            return false;
        }
    }

    public final void markTracked(@NotNull String elementKey) {
        elementKey.getClass();

        Object lock = this.lock;
        synchronized (lock) {
            LinkedHashMap cache = this.cache;
            ElementState state = (ElementState) cache.get(elementKey);

            if (state == null) {
                state = new ElementState(elementKey);
                cache.put(elementKey, state);
            }

            // Calling this again for the same key only sets the flag once more; no duplicate entry
            // is created.
            state.wasVisible = true;

            Unit unit = Unit.INSTANCE;
        }
    }

    /**
     * Records a tap on the element: creates the state on first use and stamps the time.
     */
    public final void markElementInteracted(@NotNull String elementKey) {
        synchronized (this.lock) {
            ElementState state = this.cache.get(elementKey);
            if (state == null) {
                state = new ElementState(elementKey);
                this.cache.put(elementKey, state);
            }
            state.wasInteracted = true;
            // Wall-clock milliseconds; each tap overwrites the previous time.
            state.lastInteractionTime = System.currentTimeMillis();
        }
    }
}
