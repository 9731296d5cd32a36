/*
 * Text writing direction: left-to-right or right-to-left.
 */
package app.graphics;

public enum TextDirection {
    LTR, RTL
}
