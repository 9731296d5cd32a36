/*
 * Element view for text models; it adds no behavior beyond BaseElementView.
 */
package app.overlay2;

import android.content.Context;
import android.graphics.Rect;

import app.content.WidgetObject;

public final class TextElementView extends BaseElementView {
    public TextElementView(Context context, WidgetObject widgetObject, Rect rect) {
        super(context, widgetObject, rect);
    }
}
