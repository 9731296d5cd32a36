/*
 * Task filter choices, each with a string resource label for the UI.
 */
package app.menu;

import com.synotor.sdk.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Task filter of a page. TreeFlattener.matchesFilter and TaskTabPageView rely on this order:
 * 0 keeps all, 1 keeps not completed, 2 keeps completed.
 */
public enum FilterMode {
    All(R.string.wm_menu_filter_all),
    Incomplete(R.string.wm_menu_filter_incomplete),
    Completed(R.string.wm_menu_filter_completed);

    /**
     * Unmodifiable and in declaration order, so a mode's index in this list equals its ordinal.
     */
    public static final List<FilterMode> options = Collections.unmodifiableList(Arrays.asList(values()));

    /**
     * A string resource id, resolved to text by whoever shows the label.
     */
    public final int labelRes;

    FilterMode(int labelRes) {
        this.labelRes = labelRes;
    }
}
