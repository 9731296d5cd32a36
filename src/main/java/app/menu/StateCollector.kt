/*
 * Applies each emitted MenuState to a MenuView2 and does nothing until a state carries a menu. On
 * the first such state it builds the MenuTheme from the menu's branding and stores it on the view,
 * so later states reuse it. It then switches the view between search and task content when the
 * mode changes and fills whichever is current. The search panel gets its query text, clear button,
 * and either results, an empty-state panel or nothing. The task menu is bound through
 * MenuView.bind, and its header's language data is replaced when the selection differs.
 */
package app.menu

import android.view.View

import com.synotor.sdk.R

import kotlinx.coroutines.flow.FlowCollector

import app.model3.ResultItem
import app.model3.ResultSet

class StateCollector(
    val view: MenuView2,
) : FlowCollector<MenuState> {

    override suspend fun emit(state: MenuState) {
        // A state without a menu is ignored entirely, leaving the view and its mode as they were.
        val menu: ResultSet = state.menu ?: return
        var theme: MenuTheme? = view.theme
        if (theme == null) {
            // Colors missing from the config fall back to built-in defaults.
            val config = menu.branding
            // The branding's primary color is preferred, then the menu's brandColor, then the
            // built-in default.
            val primaryColor = DrawableUtils.parseColorOr(-13082645, config?.primaryColor ?: menu.brandColor)
            val textColor = DrawableUtils.parseColorOr(-13421773, config?.textMainColor)
            val backgroundColor = DrawableUtils.parseColorOr(-657412, config?.neutralBgColor)
            val surfaceColor = DrawableUtils.parseColorOr(-1, config?.neutralCardColor)
            theme = MenuTheme(primaryColor, textColor, backgroundColor, surfaceColor, config, menu.filters)
            view.theme = theme
            view.setBackgroundColor(theme.backgroundColor)
        }

        // showContent runs only when the mode flips, not on every state.
        if (view.searchShown != state.isSearching) {
            view.showContent(state.isSearching, theme)
        }

        if (state.isSearching) {
            val searchView: SearchMenuView? = view.searchMenu
            if (searchView != null) {
                val query: String = state.searchQuery
                val queryResults: List<ResultItem> = state.searchResults
                // The input is rewritten only when it differs, so an echo of the same text leaves
                // the cursor alone; suppressTextCallback keeps this setText from being reported as
                // typing, and the cursor is moved to the end.
                if (searchView.searchInput.text.toString() != query) {
                    searchView.suppressTextCallback = true
                    searchView.searchInput.setText(query)
                    searchView.searchInput.setSelection(query.length)
                    searchView.suppressTextCallback = false
                }

                searchView.clearButton.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE

                // An empty query hides both the list and the empty panel; a query with no results
                // shows the panel; otherwise the list is shown.
                if (query.isEmpty()) {
                    searchView.resultsList.visibility = View.GONE
                    searchView.emptySlot.visibility = View.GONE
                } else if (queryResults.isEmpty()) {
                    searchView.resultsList.visibility = View.GONE
                    // Created on the first empty result and kept on the search view for reuse.
                    var emptyView: EmptyStateView? = searchView.emptyState
                    if (emptyView == null) {
                        emptyView = EmptyStateView(searchView.context, searchView.theme)
                        searchView.emptyState = emptyView
                        searchView.emptySlot.addView(emptyView)
                    }

                    emptyView.bind(
                        R.drawable.ic_empty_search,
                        R.string.wm_menu_search_empty_title,
                        R.string.wm_menu_search_empty_subtitle
                    )
                    searchView.emptySlot.visibility = View.VISIBLE
                } else {
                    val list = searchView.resultsList
                    // Read before the list is shown, so the jump to the top happens only when the
                    // list reappears, not on each results update.
                    val wasGone: Boolean = list.visibility != View.VISIBLE
                    searchView.emptySlot.visibility = View.GONE
                    list.visibility = View.VISIBLE
                    val adapter: MenuAdapter = searchView.resultsAdapter
                    val itemsList: java.util.ArrayList<ListItem> = java.util.ArrayList<ListItem>(queryResults.size)
                    for (result in queryResults) {
                        // Visible results become TaskItem rows; the others become ItemEntry rows
                        // whose flag is true only for kind 28.
                        val listItem: ListItem = if (result.visible) {
                            TaskItem(result)
                        } else {
                            ItemEntry(result, result.kind == 28)
                        }

                        itemsList.add(listItem)
                    }

                    adapter.items = itemsList
                    adapter.notifyDataSetChanged()
                    if (wasGone) {
                        list.scrollToPosition(0)
                    }
                }
            }
        } else {
            val taskView: MenuView? = view.taskMenu
            if (taskView != null) {
                taskView.bind(
                    menu,
                    state.menuRevision,
                    state.selectedTabIndex,
                    state.expandedGroupIds,
                    state.isRefreshing
                )
                // The check compares only the short name and the language list and leaves out the
                // onSelected callback.
                val payload: LanguageSelection = view.buildLanguageSelection()
                val header = taskView.header
                if (payload.currentShortName != header.languageData?.currentShortName ||
                    payload.languages != header.languageData?.languages
                ) {
                    header.languageData = payload
                    // Any popup the header holds is dismissed and dropped, so a list built from
                    // the old selection does not stay on screen.
                    header.popup?.let {
                        it.popup?.dismiss()
                        it.popup = null
                    }
                    header.popup = null
                    header.updateLanguageLabel()
                }
            }
        }
    }
}
