/*
 * Keeps each tab's custom label styled to match its selection state: the selected tab's label
 * turns bold in the primary color, and a deselected tab's label goes back to the normal weight and
 * main text color. Only selection passes the tab's position on to `onTabChange`.
 */
package app.menu;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * TabLayout.OnTabSelectedListener that bolds the selected tab's label with the primary color
 * and reports the selected tab's position to the callback.
 */
public final class TabSelectionListener implements TabLayout.OnTabSelectedListener {
    public final MenuTheme colors;
    public final Function1<? super Integer, Unit> onTabChange;

    public TabSelectionListener(MenuTheme colors, Function1<? super Integer, Unit> onTabChange) {
        this.colors = colors;
        this.onTabChange = onTabChange;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        MenuTheme colors = this.colors;
        View customView = tab.getCustomView();
        // Tabs without a TextView custom view are not restyled, but selecting them still reports
        // their position.
        TextView textView = customView instanceof TextView ? (TextView) customView : null;
        if (textView != null) {
            textView.setTextColor(colors.primaryColor);
            textView.setTypeface(null, Typeface.BOLD);
        }
        // The callback runs after restyling and receives the zero-based tab index.
        onTabChange.invoke(tab.getPosition());
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
        MenuTheme colors = this.colors;
        View customView = tab.getCustomView();
        TextView textView = customView instanceof TextView ? (TextView) customView : null;
        if (textView != null) {
            textView.setTextColor(colors.textMainColor);
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Reselecting the current tab neither restyles it nor calls `onTabChange`.
     */
    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }
}
