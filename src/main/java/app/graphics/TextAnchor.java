/*
 * Text alignment relative to its anchor point: start, middle, end.
 */
package app.graphics;

public enum TextAnchor {
    START, MIDDLE, END
}
