/*
 * Text decoration line choices, including none and blink.
 */
package app.graphics;

public enum TextDecoration {
    NONE, UNDERLINE, OVERLINE, LINE_THROUGH, BLINK
}
