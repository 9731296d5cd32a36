/*
 * Vertical layout showing a header, a tab strip and a ViewPager2 of menu sections, or an
 * empty-state panel when the result set has no sections. The constructor inflates the layout,
 * mounts a MenuHeaderView and reports page swipes to onTabSelected. bind is then called with each
 * new state and decides how much to redraw. It caches the last tab labels, revision and expanded
 * groups so that tabs and adapter are rebuilt only on change. Programmatic tab and page moves run
 * with suppressCallbacks set, so they never loop back into onTabSelected.
 */
package app.menu

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.synotor.sdk.R

import app.model3.ResultItem
import app.model3.ResultSet

class MenuView(
    context: Context,
    val theme: MenuTheme,
    languages: LanguageSelection,
    onPillTap: () -> Unit,
    onCloseTap: () -> Unit,
    val onTabSelected: (Int) -> Unit,
    onItemClick: (ResultItem) -> Unit,
    onGroupToggle: (Int) -> Unit,
) : LinearLayout(context) {

    val header: MenuHeaderView
    val tabs: TabLayout
    val tabsDivider: View
    val pager: ViewPager2
    val emptySlot: FrameLayout
    val refreshOverlay: View
    val pagerAdapter = MenuAdapter2(theme, onItemClick, onGroupToggle)
    var emptyView: EmptyStateView? = null
    /**
     * These caches stay null until the first non-empty bind and are reset to null whenever the
     * empty state is shown, which forces a full rebuild on the next non-empty menu.
     */
    var lastTabLabels: List<String>? = null
    var lastMenuRevision: Int? = null
    var lastExpandedGroupIds: Set<Int>? = null

    // Set while the selection is changed from code, so it is not reported back as a user choice.
    var suppressCallbacks = false

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_wm_menu_main, this, true)

        val headerSlot = findViewById<FrameLayout>(R.id.wm_menu_header_slot)
        tabs = findViewById(R.id.wm_menu_tabs)
        tabsDivider = findViewById(R.id.wm_menu_tabs_divider)
        pager = findViewById(R.id.wm_menu_pager)
        emptySlot = findViewById(R.id.wm_menu_empty_slot)
        refreshOverlay = findViewById(R.id.wm_menu_refresh_overlay)
        val refreshProgress = findViewById<ProgressBar>(R.id.wm_menu_refresh_progress)
        refreshProgress.indeterminateTintList = ColorStateList.valueOf(theme.primaryColor)
        header = MenuHeaderView(context, theme, languages, onPillTap, onCloseTap)
        headerSlot.addView(
            header,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        )

        pager.adapter = pagerAdapter
        // Only user swipes reach onTabSelected; page changes made inside bind are filtered out by
        // suppressCallbacks.
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (!suppressCallbacks) {
                    onTabSelected(position)
                }
            }
        })
    }

    fun bind(
        menu: ResultSet,
        menuRevision: Int,
        selectedTabIndex: Int,
        expandedGroupIds: Set<Int>,
        isRefreshing: Boolean,
    ) {
        // Refresh state is applied before the empty check, so the overlay and search lock hold in
        // both branches.
        refreshOverlay.visibility = if (isRefreshing) View.VISIBLE else View.GONE
        header.setSearchEnabled(!isRefreshing)
        if (menu.sections.isEmpty()) {
            tabs.visibility = View.GONE
            tabsDivider.visibility = View.GONE
            pager.visibility = View.GONE
            lastTabLabels = null
            lastMenuRevision = null
            lastExpandedGroupIds = null
            // The empty-state view is created on the first empty bind and reused on later ones.
            var emptyState = emptyView
            if (emptyState == null) {
                emptyState = EmptyStateView(context, theme)
                emptyView = emptyState
                emptySlot.addView(emptyState)
            }
            emptyState.bind(
                R.drawable.ic_empty_search,
                R.string.wm_menu_empty_content_title,
                R.string.wm_menu_empty_content_subtitle
            )
            emptySlot.visibility = View.VISIBLE
            return
        }
        tabs.visibility = View.VISIBLE
        tabsDivider.visibility = View.VISIBLE
        pager.visibility = View.VISIBLE
        emptySlot.visibility = View.GONE

        val tabLabels = menu.sections.map { it.name }
        // List equality compares names in order, so renaming, adding or reordering a section
        // rebuilds the tabs.
        val tabsChanged = lastTabLabels != tabLabels
        if (tabsChanged) {
            // Taps on the rebuilt tabs pass through the same suppressCallbacks guard as page
            // swipes.
            TabStyler.applyTabs(tabs, tabsDivider, menu.sections, theme) { position ->
                if (!suppressCallbacks) {
                    onTabSelected(position)
                }
            }
            lastTabLabels = tabLabels
        }

        // The adapter is refreshed on a tab rebuild, on the first bind, or when menuRevision, the
        // sections or the expanded groups change.
        val shouldUpdate = tabsChanged || lastMenuRevision == null || lastMenuRevision != menuRevision || lastExpandedGroupIds != expandedGroupIds || pagerAdapter.sections != menu.sections
        if (shouldUpdate) {
            pagerAdapter.sections = menu.sections
            pagerAdapter.expandedIds = expandedGroupIds
            // Every page is rebound, because which section changed is not worked out here.
            pagerAdapter.notifyDataSetChanged()
            lastMenuRevision = menuRevision
            lastExpandedGroupIds = expandedGroupIds
        }

        // Set before selecting because the tab listener and onPageSelected can fire during these
        // calls; the finally block clears it even if a call throws.
        suppressCallbacks = true
        try {
            if (tabs.selectedTabPosition != selectedTabIndex) {
                // An index with no tab gives null here, so the tab strip is left as it is.
                tabs.getTabAt(selectedTabIndex)?.select()
            }
            if (pager.currentItem != selectedTabIndex) {
                // Right after a tab rebuild the pager jumps straight to the page; otherwise it
                // scrolls smoothly.
                pager.setCurrentItem(selectedTabIndex, !tabsChanged)
            }
        } finally {
            suppressCallbacks = false
        }
    }
}
