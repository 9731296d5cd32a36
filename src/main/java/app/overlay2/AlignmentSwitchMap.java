package app.overlay2;

import app.style.Alignment;

public abstract class AlignmentSwitchMap {

    // Maps each Alignment ordinal to a switch case: 1 = Left, 2 = Right, 0 = any other value.
    public static final int[] alignmentCases;

    static {
        // Sized by every ordinal, so lookups never overflow; unset slots stay 0 and fall to the
        // default case.
        int[] cases = new int[Alignment.values().length];
        // A constant missing at run time leaves its slot at 0.
        try {
            cases[Alignment.Left.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            cases[Alignment.Right.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        alignmentCases = cases;
    }
}
