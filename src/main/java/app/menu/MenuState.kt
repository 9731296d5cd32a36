package app.menu

import app.model3.ResultItem
import app.model3.ResultSet

/**
 * Single immutable snapshot of everything the menu needs to render.
 */
data class WMMenuState(
    val menu: ResultSet?,
    val selectedTabIndex: Int,
    val expandedGroupIds: Set<String>,
    val isSearching: Boolean,
    val searchQuery: String,
    val searchResults: List<ResultItem>,
    val menuRevision: Int,
    val isRefreshing: Boolean
)
