/*
 * Pairs the two preserveAspectRatio scaling keywords with their text: meet shows all of the
 * viewBox, and slice fills the viewport and crops.
 */
package app.svg;

/** The scaling part of preserveAspectRatio; value is its attribute text. */
public enum MeetOrSlice {
    MEET("meet"), SLICE("slice");

    public final String value;

    MeetOrSlice(String value) {
        this.value = value;
    }
}
