/*
 * Shared, field-less DrawableLoader instance; the class adds no members of its own.
 */
package app.element;

public final class NullViewListener implements DrawableLoader {
    public static final NullViewListener instance = new NullViewListener();
}
