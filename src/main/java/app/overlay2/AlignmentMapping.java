/*
 * Maps HorizontalAlignment ordinals to switch case numbers: Left 1, Right 2, Center 3, any other
 * constant 0; each sits in its own try.
 */
package app.overlay2;

import app.style.HorizontalAlignment;

public abstract class AlignmentMapping {
    public static final int[] $SwitchMap$app$style$HorizontalAlignment;

    static {
        int[] is = new int[HorizontalAlignment.values().length];
        try {
            is[HorizontalAlignment.Left.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[HorizontalAlignment.Right.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[HorizontalAlignment.Center.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$style$HorizontalAlignment = is;
    }
}
