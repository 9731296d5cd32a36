/*
 * Switch case table for Alignments ordinals: Right gives 1, Left gives 2, and any other constant
 * keeps the default 0.
 */
package app.content;

import app.style.Alignments;

/**
 * Switch table for Alignments:
 *   • Right → 1
 *   • Left  → 2
 */
public abstract class RightLeftSwitchMap {
    public static final int[] $EnumSwitchMapping$0;
    static {
        int[] arr = new int[Alignments.values().length];
        arr[Alignments.Right.ordinal()] = 1;
        arr[Alignments.Left.ordinal()] = 2;
        $EnumSwitchMapping$0 = arr;
    }

}
