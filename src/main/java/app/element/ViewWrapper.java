/*
 * Holds one View in a final field and adds nothing else.
 */
package app.element;

import android.view.View;

public final class ViewWrapper {
    public final View view;

    public ViewWrapper(View view) {
        this.view = view;
    }

}
