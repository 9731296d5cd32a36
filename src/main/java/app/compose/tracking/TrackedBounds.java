/*
 * Pairs a string key, weak reference and owning descriptor with a caller-supplied listener list
 * and a mutable Compose Rect that starts null.
 */
package app.compose.tracking;

import androidx.compose.ui.geometry.Rect;

import app.elementdesc.ElemDescriptor;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TrackedBounds {
    public final String key;
    public final WeakReference ref;
    public final ElemDescriptor owner;
    /**
     * CopyOnWriteArrayList copies its array on each change, so it can be iterated while entries
     * are added or removed.
     */
    public final CopyOnWriteArrayList listeners;
    public Rect bounds;

    public TrackedBounds(String key, WeakReference ref, ElemDescriptor owner, CopyOnWriteArrayList listeners) {
        this.key = key;
        this.ref = ref;
        this.owner = owner;
        this.listeners = listeners;
        this.bounds = null;
    }
}
