package app.graphics;

/** The vector-effect property. */
public enum Overflow {
    NONE, NON_SCALING_STROKE
}
