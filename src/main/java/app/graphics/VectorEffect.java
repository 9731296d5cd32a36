/*
 * Stroke effect choices: none, or a stroke width that ignores scaling.
 */
package app.graphics;

/** The vector-effect property. */
public enum VectorEffect {
    NONE, NON_SCALING_STROKE
}
