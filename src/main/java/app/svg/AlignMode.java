/*
 * Maps each alignment keyword of the SVG preserveAspectRatio attribute to a constant that carries
 * its exact attribute text.
 */
package app.svg;

/** The alignment part of preserveAspectRatio; value is its attribute text. */
public enum AlignMode {
    /**
     * NONE turns off uniform scaling, so the viewBox is stretched to the viewport on each axis.
     */
    NONE("none"),
    X_MIN_Y_MIN("xMinYMin"), X_MID_Y_MIN("xMidYMin"), X_MAX_Y_MIN("xMaxYMin"),
    X_MIN_Y_MID("xMinYMid"), X_MID_Y_MID("xMidYMid"), X_MAX_Y_MID("xMaxYMid"),
    X_MIN_Y_MAX("xMinYMax"), X_MID_Y_MAX("xMidYMax"), X_MAX_Y_MAX("xMaxYMax");

    public final String value;

    AlignMode(String value) {
        this.value = value;
    }
}
