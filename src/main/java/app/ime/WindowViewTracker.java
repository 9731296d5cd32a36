/*
 * Keeps a process-wide list of weak references to views and reports whether any of them is still
 * attached to a window. Because the references are weak, listed views can still be garbage
 * collected.
 */
package app.ime;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;

public abstract class WindowViewTracker {
    public static final ArrayList<WeakReference<View>> references = new ArrayList();

    public static final boolean isAnyViewAttached() {
        synchronized (references) {
            // Drop references whose views were already collected.
            CollectionsKt.removeAll(references, WindowViewTracker::isCleared);
            // A reference can still clear between the pruning above and get, hence the null check
            // in the loop.
            ArrayList arrayList = references;
            if (!arrayList.isEmpty()) {
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    View view = (View) ((WeakReference) it.next()).get();
                    if (view != null) {
                        if (view.isAttachedToWindow()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    public static final boolean isCleared(WeakReference weakReference) {
        return weakReference.get() == null;
    }
}
