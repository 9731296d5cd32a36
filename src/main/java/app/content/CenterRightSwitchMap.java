/*
 * Switch case table for Alignments ordinals: Center maps to 1, Right to 2, and any other constant
 * keeps the default 0.
 */
package app.content;

import app.style.Alignments;

/**
 * Switch table for Alignments:
 *   • Center → 1
 *   • Right  → 2
 */
public abstract class CenterRightSwitchMap {
    public static final int[] $EnumSwitchMapping$0;
    static {
        int[] arr = new int[Alignments.values().length];
        arr[Alignments.Center.ordinal()] = 1;
        arr[Alignments.Right.ordinal()] = 2;
        $EnumSwitchMapping$0 = arr;
    }

}
