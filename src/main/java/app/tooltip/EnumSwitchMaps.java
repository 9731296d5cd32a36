/*
 * Static lookup tables that map enum ordinals to small case numbers, filled once when the class
 * loads. Each array is sized to its enum's value count. Unset entries stay 0, which a switch over
 * the table treats as matching no case.
 */
package app.tooltip;

import app.alignment.HorizontalAlignment;
import app.alignment.VerticalAlignment;

/**
 * Ordinal lookup tables used by switches over the alignment enums and the tooltip position enum.
 */
public abstract class EnumSwitchMaps {
    /**
     * Indexed by HorizontalAlignment ordinal: Left maps to 1, Right maps to 2, and any other
     * constant maps to 0.
     */
    public static final int[] $SwitchMap$app$alignment$HorizontalAlignment;
    public static final int[] $SwitchMap$app$alignment$VerticalAlignment;

    static {
        int[] horizontal = new int[HorizontalAlignment.values().length];
        // Each assignment sits in its own try, so a constant missing at run time
        // (NoSuchFieldError) leaves only that slot at 0 and the rest are still filled.
        try {
            horizontal[HorizontalAlignment.Left.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            horizontal[HorizontalAlignment.Right.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$alignment$HorizontalAlignment = horizontal;
        int[] vertical = new int[VerticalAlignment.values().length];
        try {
            vertical[VerticalAlignment.Top.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            vertical[VerticalAlignment.Bottom.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$alignment$VerticalAlignment = vertical;
        // Slots 0 through 3 receive 1 through 4 by fixed index, so slot n maps to case n + 1.
        int[] positions = new int[TooltipPosition.values().length];
        try {
            positions[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            TooltipPosition position = TooltipPosition.Top;
            positions[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            TooltipPosition position = TooltipPosition.Top;
            positions[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            TooltipPosition position = TooltipPosition.Top;
            positions[3] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
