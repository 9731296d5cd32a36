/*
 * Holds the menu state flow, built from a result set with ownerless items, empty groups and empty
 * sections removed. Construction expands the groups marked open by default and selects the first
 * pinned section's tab, or tab 0. search scans every section for case-insensitive name matches and
 * writes them into the same flow that views also update directly. onItemClick and onBack are no-op
 * hooks that the host replaces.
 */
package app.menu

import kotlinx.coroutines.flow.MutableStateFlow
import app.model3.Group
import app.model3.GroupEntry
import app.model3.ItemEntry as LeafEntry
import app.model3.OrderedEntry
import app.model3.ResultItem
import app.model3.ResultSet
import app.model3.Section

class MenuViewModel(
    resultSet: ResultSet
) {
    val mutableState: MutableStateFlow<MenuState>

    /**
     * Same flow instance as mutableState, exposed as a field for Java callers.
     */
    @JvmField
    val state: MutableStateFlow<MenuState>

    init {
        val filtered = filterResultSet(resultSet)
        val expandedGroupIds = LinkedHashSet<Int>()
        for (section in filtered.sections) {
            // Only groups listed directly in section.groups are checked; their child groups are
            // not visited.
            for (group in section.groups) {
                val info = group.node
                if (info.isOpenByDefault) {
                    expandedGroupIds.add(info.experienceId)
                }
            }
        }
        val pinnedIndex = filtered.sections.indexOfFirst { it.pinned }
        // For example, sections [plain, pinned, pinned] select tab 1; with no pinned section the
        // tab is 0.
        val selectedTabIndex = if (pinnedIndex >= 0) pinnedIndex else 0
        mutableState = MutableStateFlow(
            MenuState(filtered, selectedTabIndex, expandedGroupIds, false, "", emptyList(), 0, false)
        )
        state = mutableState
    }

    @JvmField
    var onItemClick: (ResultItem) -> Unit = {}

    @JvmField
    var onBack: () -> Unit = {}

    fun search(query: String) {
        val menu = mutableState.value.menu ?: return
        val results: List<ResultItem>
        // A blank query yields no results but is still stored as the query.
        if (query.isBlank()) {
            results = emptyList()
        } else {
            // Kotlin's lowercase() is locale-independent, so matching doesn't vary with the device
            // locale.
            val needle = query.lowercase()
            // Keys of items already matched, so an item reachable twice is listed once
            val seenKeys = LinkedHashSet<String>()
            val matches = ArrayList<ResultItem>()
            for (section in menu.sections) {
                for (entry in section.entries) {
                    val candidates: Iterable<ResultItem> = when (entry) {
                        is LeafEntry -> if (entry.item.kind == 28) emptyList() else listOf(entry.item)
                        is GroupEntry -> entry.group.collectItems()
                        else -> emptyList()
                    }
                    for (item in candidates) {
                        // Visible items are keyed by priority, so two visible items with priority
                        // 5 both map to "task_5" and only the first match is kept.
                        val key = if (item.visible) {
                            "task_" + item.priority
                        } else {
                            "item_" + item.kind + "_" + item.itemId
                        }
                        // A key is recorded only on a match, so a non-matching duplicate doesn't
                        // hide a later matching one.
                        if (seenKeys.contains(key)) {
                            continue
                        }
                        if (item.displayName.lowercase().contains(needle)) {
                            seenKeys.add(key)
                            matches.add(item)
                        }
                    }
                }
            }
            results = matches
        }
        mutableState.value = mutableState.value.copy(searchQuery = query, searchResults = results)
    }

    companion object {
        /**
         * Keeps leaf entries that have an owner and group entries whose group survives
         * filterGroup, rewrapped with their original order. Other entry types are dropped, and so
         * is any section left with no entries. Title, branding, filters and brand color are copied
         * over.
         */
        fun filterResultSet(resultSet: ResultSet): ResultSet {
            val sections = ArrayList<Section>()
            for (section in resultSet.sections) {
                val entries = ArrayList<OrderedEntry>()
                for (entry in section.entries) {
                    val kept: OrderedEntry? = when (entry) {
                        is LeafEntry -> if (entry.item.owner != null) entry else null
                        is GroupEntry -> filterGroup(entry.group)?.let { GroupEntry(it, entry.order) }
                        else -> null
                    }
                    if (kept != null) {
                        entries.add(kept)
                    }
                }
                if (entries.isNotEmpty()) {
                    sections.add(Section(section.name, entries, section.expanded, section.pinned))
                }
            }
            return ResultSet(sections, resultSet.title, resultSet.branding, resultSet.filters, resultSet.brandColor)
        }

        /**
         * Recursively keeps owned items and surviving subgroups, and returns null when neither
         * remains. For example, a group with no owned items whose one child holds one owned item
         * survives with only that child.
         */
        fun filterGroup(group: Group): Group? {
            val items = ArrayList<ResultItem>()
            for (item in group.items) {
                if (item.owner != null) {
                    items.add(item)
                }
            }
            val subgroups = ArrayList<Group>()
            for (child in group.children) {
                val filtered = filterGroup(child)
                if (filtered != null) {
                    subgroups.add(filtered)
                }
            }
            if (items.isEmpty() && subgroups.isEmpty()) {
                return null
            }
            return Group(group.node, items, subgroups)
        }
    }
}
