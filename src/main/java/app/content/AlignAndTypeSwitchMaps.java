/*
 * Static lookup tables that turn an enum's ordinal into a case number starting at 1, for switches
 * over WidgetType, VerticalAlignment and HorizontalAlignment; unassigned entries stay 0.
 */
package app.content;

import app.style.HorizontalAlignment;
import app.style.VerticalAlignment;

/**
 * Switch tables for WidgetType (by ordinal), VerticalAlignment and HorizontalAlignment.
 */
public abstract class AlignAndTypeSwitchMaps {

    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    static {
        // These entries use fixed ordinal indexes, not constant names, so the table follows
        // WidgetType's declaration order and needs at least 14 constants, or class initialization
        // fails with an index error.
        int[] arr = new int[WidgetType.values().length];
        arr[0] = 1;
        arr[2] = 2;
        arr[5] = 3;
        arr[3] = 4;
        arr[6] = 5;
        arr[10] = 6;
        arr[9] = 7;
        arr[11] = 8;
        arr[8] = 9;
        arr[1] = 10;
        arr[4] = 11;
        arr[7] = 12;
        arr[13] = 13;
        arr[12] = 14;
        $EnumSwitchMapping$0 = arr;
        int[] arr1 = new int[VerticalAlignment.values().length];
        arr1[VerticalAlignment.Middle.ordinal()] = 1;
        arr1[VerticalAlignment.Top.ordinal()] = 2;
        arr1[VerticalAlignment.Bottom.ordinal()] = 3;
        $EnumSwitchMapping$1 = arr1;
        int[] arr2 = new int[HorizontalAlignment.values().length];
        arr2[HorizontalAlignment.Center.ordinal()] = 1;
        arr2[HorizontalAlignment.Left.ordinal()] = 2;
        arr2[HorizontalAlignment.Right.ordinal()] = 3;
        $EnumSwitchMapping$2 = arr2;
    }
}
