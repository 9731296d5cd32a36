/*
 * Image scaling hint values: automatic, favour quality or favour speed.
 */
package app.graphics;

/** The image-rendering property. */
public enum RenderMode {
    AUTO, OPTIMIZE_QUALITY, OPTIMIZE_SPEED
}
