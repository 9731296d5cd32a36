package app.menu

import app.model3.ResultItem
import app.model3.ResultSet

/**
 * Single immutable snapshot of everything the menu needs to render.
 */
data class MenuState(
    @JvmField val menu: ResultSet?,
    @JvmField val selectedTabIndex: Int,
    @JvmField val expandedGroupIds: Set<Int>,
    @JvmField val isSearching: Boolean,
    @JvmField val searchQuery: String,
    @JvmField val searchResults: List<ResultItem>,
    @JvmField val menuRevision: Int,
    @JvmField val isRefreshing: Boolean
)
