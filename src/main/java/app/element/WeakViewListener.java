/*
 * ValueHolder that holds the view weakly, so it may be collected, and the callback strongly. A
 * null callback throws NullPointerException, and isVisible starts false.
 */
package app.element;

import android.view.View;

import app.elementdesc.ElementWrapper;
import app.scheduler.ValueHolder;

import java.lang.ref.WeakReference;

public final class WeakViewListener implements ValueHolder {
    public boolean isVisible;
    public final WeakReference viewRef;
    public final ElementWrapper callback;

    public WeakViewListener(View view, ElementWrapper callback) {
        callback.getClass();
        this.viewRef = new WeakReference(view);
        this.callback = callback;
    }
}
