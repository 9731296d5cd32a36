/*
 * Holds the drawing state of one element. RenderState saves it by cloning and restores it by
 * swapping the saved object back in. It carries the style and the two anti-aliased Paints built
 * from it, one that fills and one that strokes, and the enabled flags decide which of the two is
 * drawn.
 */
package app.render;

import android.graphics.Paint;

import app.graphics.Box;
import app.graphics.Style;

/**
 * The render state of one element: its resolved style, the fill and stroke paints built from it,
 * and the boxes that percentages resolve against.
 */
public final class ElementRenderState implements Cloneable {
    public Style style;
    public Paint fillPaint;
    public Paint strokePaint;
    /**
     * These flags are the same fields that getHasFill/setHasFill and getHasStroke/setHasStroke
     * read and write.
     */
    public boolean fillEnabled;
    public boolean strokeEnabled;
    /**
     * The boxes are shared by reference between clones; only the style and the paints are copied.
     */
    public Box viewBox;
    public Box viewPort;

    public ElementRenderState() {
        style = new Style();
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public boolean getHasFill() { return fillEnabled; }
    public void setHasFill(boolean value) { fillEnabled = value; }
    public boolean getHasStroke() { return strokeEnabled; }
    public void setHasStroke(boolean value) { strokeEnabled = value; }
    public Box getBoundingBox() { return viewBox; }
    public Box getViewportBox() { return viewPort; }

    /** Paints and style are copied, so changes to the copy leave this state as it was. */
    @Override
    public ElementRenderState clone() {
        try {
            ElementRenderState copy = (ElementRenderState) super.clone();
            copy.style = style.clone();
            copy.fillPaint = new Paint(fillPaint);
            copy.strokePaint = new Paint(strokePaint);
            return copy;
        } catch (CloneNotSupportedException e) {
            // super.clone cannot throw here, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
