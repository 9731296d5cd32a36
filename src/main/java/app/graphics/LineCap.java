/*
 * Stroke end cap shapes: butt, round or square.
 */
package app.graphics;

public enum LineCap {
    BUTT, ROUND, SQUARE
}
