/*
 * Rebuilds a Material TabLayout from a list of sections and styles it with the menu theme. Old
 * listeners and tabs are removed first, then one unselected TextView tab is added per section.
 * Next a TabSelectionListener carrying the theme and callback is attached. Last, each tab's text
 * color and weight are set according to whether it is the selected tab.
 */
package app.menu;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.model3.Section;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.functions.Function1;

public abstract class TabStyler {

    /**
     * Re-populate and restyle the tab bar and its divider for the current
     * set of sections.
     */
    public static void applyTabs(
            @NonNull final TabLayout tabLayout,
            @NonNull final View tabDivider,
            @NonNull final ArrayList<Section> sections,
            @NonNull final MenuTheme theme,
            @NonNull final Function1<Integer, kotlin.Unit> onTabSelected
    ) {
        float density = tabLayout.getResources().getDisplayMetrics().density;
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setBackgroundColor(Color.TRANSPARENT);
        tabLayout.setSelectedTabIndicatorColor(theme.primaryColor);
        // Sizes are dp values multiplied by density and truncated, so the 3dp indicator is 9px at
        // density 3.
        tabLayout.setSelectedTabIndicatorHeight((int) (3 * density));
        tabLayout.setMinimumHeight((int) (48 * density));
        int horizontalPadding = (int) (16 * density);
        tabLayout.setPaddingRelative(horizontalPadding, 0, horizontalPadding, 0);
        // Child views may draw into the 16dp side padding while the tabs scroll.
        tabLayout.setClipToPadding(false);

        tabDivider.setBackgroundColor(theme.borderColor);


        // Listeners are cleared before the tabs are removed and re-added, so selection changes
        // caused by the rebuild do not reach the previous listener.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        Iterator<Section> it = sections.iterator();
        while (it.hasNext()) {
            Section section = it.next();
            TabLayout.Tab tab = tabLayout.newTab();
            TextView textView = new TextView(tabLayout.getContext());
            textView.setText(section.name);
            textView.setTextSize(16.0f);
            textView.setGravity(Gravity.CENTER);
            textView.setMinWidth((int) (90 * density));
            textView.setPaddingRelative(horizontalPadding, 0, horizontalPadding, 0);
            tab.setCustomView(textView);
            // Passing false keeps the new tab unselected; no listener is attached yet at this
            // point.
            tabLayout.addTab(tab, false);
        }

        tabLayout.addOnTabSelectedListener(new TabSelectionListener(theme, onTabSelected));

        // Colors are applied directly here because adding the tabs raised no selection event. If
        // no tab is selected, getSelectedTabPosition returns -1 and every tab gets the normal
        // style.
        int i = tabLayout.getTabCount();
        for (int i2 = 0; i2 < i; i2++) {
            TabLayout.Tab tabAt = tabLayout.getTabAt(i2);
            if (tabAt != null) {
                boolean selected = i2 == tabLayout.getSelectedTabPosition();
                View customView = tabAt.getCustomView();
                // Tabs whose custom view is not a TextView are left unstyled.
                TextView textView2 = customView instanceof TextView ? (TextView) customView : null;
                if (textView2 != null) {
                    textView2.setTextColor(selected ? theme.primaryColor : theme.textMainColor);
                    textView2.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }
}
