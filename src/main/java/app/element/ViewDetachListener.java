/*
 * DrawableLoader that only stores the View passed to its constructor.
 */
package app.element;

import android.view.View;

public final class ViewDetachListener implements DrawableLoader {
    public final View view;

    public ViewDetachListener(View view) {
        this.view = view;
    }

}
