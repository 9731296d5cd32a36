/*
 * Stroke corner join shapes: miter, round or bevel.
 */
package app.graphics;

public enum LineJoin {
    MITER, ROUND, BEVEL
}
