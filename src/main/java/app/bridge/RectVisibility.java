/*
 * Treats a rectangle as on screen when at least ten percent of its area overlaps the window.
 */
package app.bridge;

import android.graphics.Point;
import android.graphics.RectF;

import app.util2.PopupRoots;

public abstract class RectVisibility {
    public static final boolean isVisibleOnScreen(RectF rect) {
        rect.getClass();
        Point windowSize = PopupRoots.getWindowSize();
        RectF recWS = new RectF(0.0f, 0.0f, windowSize.x, windowSize.y);

        // intersect shrinks recWS to the overlap; e.g. a 100x100 rect with a 10x100 overlap gives
        // 1000 against 1000 and passes.
        if (!recWS.intersect(rect)) return false;
        return recWS.width() * recWS.height() >= rect.width() * rect.height() * 0.10f;
    }
}
