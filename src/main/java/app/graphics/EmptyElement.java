/*
 * Element with no data; EMPTY gives one shared instance to reuse.
 */
package app.graphics;

public final class EmptyElement extends Element {
    public static final EmptyElement EMPTY = new EmptyElement();
}
