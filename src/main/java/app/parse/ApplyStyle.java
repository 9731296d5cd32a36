/*
 * Immutable event holding one FontStyle; two events are equal only when they share the same
 * FontStyle reference, and hashCode delegates to that style, so it needs a non-null value.
 */
package app.parse;

import app.graphics.FontStyle;

public final class ApplyStyle extends EventDispatcher {
    public final FontStyle fontStyle;

    public ApplyStyle(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof ApplyStyle && fontStyle == ((ApplyStyle) o).fontStyle);
    }

    @Override public int hashCode() { return fontStyle.hashCode(); }

    @Override public String toString() { return "ApplyStyle(fontStyle=" + fontStyle + ")"; }
}
