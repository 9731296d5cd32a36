/*
 * One tab page renders a Section as a header plus a RecyclerView list, or as an empty state.
 * `bind` stores the section and the expanded group IDs, shows the header and filter dropdown only
 * for expanded sections, updates the progress header and then calls `refreshList`. `refreshList`
 * turns the section's entries into adapter rows using the current `filter` and `expandedGroupIds`,
 * or swaps in a lazily created EmptyStateView when an expanded section has no matching entry. The
 * dropdown's callback writes `filter` and then reruns `bindProgress` and `refreshList`, so these
 * fields are the state all methods share. Nothing is rendered until `bind` has been called once.
 */
package app.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.synotor.sdk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.model3.GroupEntry;
import app.model3.Group;
import app.model3.ItemEntry;
import app.model3.OrderedEntry;
import app.model3.ResultItem;
import app.model3.Section;
import app.util2.LocaleResources;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/**
 * A single page of the task menu. Contains:
 * - A header (progress bar, filter dropdown, completed count) that is only shown for expanded sections
 * - A RecyclerView with the rows of the section, or an empty state when nothing matches the filter
 **/
public final class TaskTabPageView extends LinearLayout {

    /**
     * This is applied only as the list's top padding for collapsed sections: 32 px at density 2.0.
     */
    private static final int LIST_COLLAPSED_PADDING_DP = 16;

    public final MenuTheme colors;
    public final ProgressDrawable progressDrawable;
    public final LinearLayout header;
    public final TextView progressLabel;
    public final RecyclerView taskList;
    public final FrameLayout emptySlot;
    public final FrameLayout filterSlot;
    public final MenuAdapter adapter;
    /**
     * Stays null until the first `bind`, and `refreshList` does nothing while it is null. `bind`
     * compares it by reference to decide whether to reset the filter.
     */
    public Section section;
    /**
     * Holds the `node.experienceId` values of groups. A group counts as selected when its ID is in
     * this set.
     */
    public Set<Integer> expandedGroupIds;
    public FilterMode filter;
    /**
     * Created the first time the empty state is needed, added to `emptySlot` once and rebound on
     * later uses.
     */
    public EmptyStateView emptyView;

    public TaskTabPageView(Context context, MenuTheme colors, Function1 onItemClick, Function1 onGroupToggle) {
        super(context);
        this.colors = colors;
        float density = getResources().getDisplayMetrics().density;
        this.progressDrawable = new ProgressDrawable(colors.primaryColor, density, colors.dividerColor);
        // The adapter takes the group toggle callback before the item click callback, which is the
        // reverse of this constructor's parameter order.
        this.adapter = new MenuAdapter(colors, onGroupToggle, onItemClick);
        this.filter = FilterMode.All;
        this.expandedGroupIds = SetsKt.emptySet();

        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_wm_menu_tab_page, this, true);
        View headerView = findViewById(R.id.wm_tasks_header);
        this.header = (LinearLayout) headerView;
        View progressLabelView = findViewById(R.id.wm_tasks_progress_label);
        this.progressLabel = (TextView) progressLabelView;
        View progressBarView = findViewById(R.id.wm_tasks_progress_bar);
        View filterSlotView = findViewById(R.id.wm_tasks_filter_slot);
        this.filterSlot = (FrameLayout) filterSlotView;
        View taskListView = findViewById(R.id.wm_tab_list);
        this.taskList = (RecyclerView) taskListView;
        View emptySlotView = findViewById(R.id.wm_tab_empty_slot);
        this.emptySlot = (FrameLayout) emptySlotView;

        taskList.setLayoutManager(new LinearLayoutManager(context));
        taskList.setAdapter(this.adapter);
        // With no item animator, the full rebinds from `notifyDataSetChanged` replace rows without
        // animations.
        taskList.setItemAnimator(null);

        Typeface font = ResourcesCompat.getFont(context, R.font.proximanova_regular);
        progressLabel.setTypeface(font, Typeface.NORMAL);
        // The bar's fill comes from `progressDrawable.progress`, which `bindProgress` sets.
        progressBarView.setBackground(progressDrawable);
    }


    /**
     * Binds the given [Section] to this tab page.
     *
     * @param section The section to render.
     * @param expandedGroupIds The set of expanded group IDs, passed on to the rows.
     */
    public final void bind(Section section, Set<Integer> expandedGroupIds) {
        // A different section resets the filter to All and scrolls back to the top.
        if (this.section != section) {
            this.filter = FilterMode.All;
            // The dropdown keeps its own copy of the selection, so removing it makes
            // `addFilterView` build a fresh one that shows All. Re-binding the same section object
            // keeps the filter, the dropdown and the scroll position.
            this.filterSlot.removeAllViews();
            this.taskList.scrollToPosition(0);
        }

        this.section = section;
        this.expandedGroupIds = expandedGroupIds;
        // Expanded sections show the header with no top list padding. Collapsed sections hide it
        // and use the 16 dp top padding instead.
        if (section.expanded) {
            this.header.setVisibility(View.VISIBLE);
            this.taskList.setPaddingRelative(0, 0, 0, 0);
            addFilterView();
            bindProgress(section);
        } else {
            this.header.setVisibility(View.GONE);
            this.taskList.setPaddingRelative(0, (int) (getResources().getDisplayMetrics().density * LIST_COLLAPSED_PADDING_DP), 0, 0);
        }
        refreshList();
    }

    /**
     * Does nothing when the slot already has a child, so repeated binds of an expanded section
     * keep one dropdown. A new dropdown starts from the current `filter`.
     */
    public final void addFilterView() {
        if (this.filterSlot.getChildCount() > 0) {
            return;
        }
        FilterDropdownView filterDropdownView = new FilterDropdownView(Objects.requireNonNull(getContext()), this.colors, this.filter, (FilterMode newFilter) -> {
            // The header count covers every leaf regardless of the filter. The list is rebuilt
            // from the new filter.
            this.filter = newFilter;
            Section currentState = this.section;
            if (currentState != null) {
                bindProgress(currentState);
            }
            refreshList();
            return Unit.INSTANCE;
        });
        this.filterSlot.addView(filterDropdownView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    // Applies the current [filter] and [expandedGroupIds] to the section, builds its rows
    // and pushes them into the adapter.
    // Shows the empty state instead when an expanded section has nothing matching the filter.
    public final void refreshList() {
        Section section = this.section;
        if (section == null) {
            return;
        }

        // Only expanded sections can show the empty state. The scan stops at the first entry that
        // matches, and a collapsed section always goes to the list below.
        if (section.expanded) {
            FilterMode filterMode = this.filter;
            boolean anyVisible = false;
            for (OrderedEntry orderedEntry : section.entries) {
                boolean matches;
                if (orderedEntry instanceof ItemEntry) {
                    matches = TreeFlattener.matchesFilter(((ItemEntry) orderedEntry).item, filterMode);
                } else if (orderedEntry instanceof GroupEntry) {
                    // A group matches when any of its leaf items matches the current filter mode.
                    List<ResultItem> leafItems = ((GroupEntry) orderedEntry).group.collectItems();
                    matches = false;
                    for (ResultItem resultItem : leafItems) {
                        if (TreeFlattener.matchesFilter(resultItem, filterMode)) {
                            matches = true;
                            break;
                        }
                    }
                } else {
                    // Entries other than ItemEntry and GroupEntry are rejected.
                    throw new NoWhenBranchMatchedException();
                }
                if (matches) {
                    anyVisible = true;
                    break;
                }
            }

            if (!anyVisible) {
                this.taskList.setVisibility(View.GONE);
                this.emptySlot.setVisibility(View.VISIBLE);
                // The adapter is emptied so it keeps no stale rows while the list is hidden.
                this.adapter.items = CollectionsKt.emptyList();
                this.adapter.notifyDataSetChanged();
                Triple<Integer, Integer, Integer> triple;
                // The filter's ordinal picks the drawable, title and subtitle for the empty state.
                // Ordinal 0 uses the search set, 1 the incomplete set and 2 the completed set, and
                // any other ordinal throws.
                int ordinal = this.filter.ordinal();
                if (ordinal == 0) {
                    triple = new Triple<>(R.drawable.ic_empty_search, R.string.wm_menu_search_empty_title, R.string.wm_menu_search_empty_subtitle);
                } else if (ordinal == 1) {
                    triple = new Triple<>(R.drawable.img_empty_incompleted, R.string.wm_menu_empty_incomplete_title, R.string.wm_menu_empty_incomplete_subtitle);
                } else if (ordinal == 2) {
                    triple = new Triple<>(R.drawable.img_empty_completed, R.string.wm_menu_empty_completed_title, R.string.wm_menu_empty_completed_subtitle);
                } else {
                    throw new NoWhenBranchMatchedException();
                }
                int intValue = triple.component1().intValue();
                int intValue2 = triple.component2().intValue();
                int intValue3 = triple.component3().intValue();

                EmptyStateView createdView = this.emptyView;
                if (createdView == null) {
                    EmptyStateView newView = new EmptyStateView(Objects.requireNonNull(getContext()), this.colors);
                    this.emptyView = newView;
                    createdView = newView;
                    this.emptySlot.addView(newView);
                }
                createdView.bind(intValue, intValue2, intValue3);
                return;
            }
        }
        // Reached for collapsed sections and for expanded sections with at least one matching
        // entry.
        this.emptySlot.setVisibility(View.GONE);
        this.taskList.setVisibility(View.VISIBLE);
        FilterMode filterMode = this.filter;
        Set<Integer> selected = this.expandedGroupIds;
        ArrayList<ListItem> rows = new ArrayList<>();
        for (OrderedEntry orderedEntry : section.entries) {
            ListItem row = null;
            if (orderedEntry instanceof ItemEntry) {
                ResultItem item = ((ItemEntry) orderedEntry).item;
                // A collapsed section lists every item without filtering. An expanded section
                // keeps only the items that match the filter, as TaskItem rows, and drops the
                // rest.
                if (!section.expanded) {
                    row = new app.menu.ItemEntry(item, item.kind == 28);
                } else if (TreeFlattener.matchesFilter(item, filterMode)) {
                    row = new TaskItem(item);
                }
            } else {
                if (!(orderedEntry instanceof GroupEntry)) {
                    throw new NoWhenBranchMatchedException();
                }
                Group group = ((GroupEntry) orderedEntry).group;
                boolean expanded = section.expanded;
                boolean isSelected = selected.contains(group.node.experienceId);
                if (!expanded) {
                    // In a collapsed section every group becomes a GroupItem whose children are
                    // flattened from depth 0, so the group appears even when none of its leaves
                    // match.
                    row = new GroupItem(group, isSelected, TreeFlattener.flattenTree(group.items, group.children, expanded, filterMode, selected, 0));
                } else {
                    ArrayList<ResultItem> matchingItems = new ArrayList<>();
                    for (ResultItem leaf : group.collectItems()) {
                        if (TreeFlattener.matchesFilter(leaf, filterMode)) {
                            matchingItems.add(leaf);
                        }
                    }
                    // In an expanded section a group whose leaves all fail the filter gets no row.
                    // Otherwise its counts ignore the filter. For example, 5 leaves with 2 handled
                    // and 1 matching give a TaskGroup with 2 completed of 5.
                    if (!matchingItems.isEmpty()) {
                        ArrayList childRows = TreeFlattener.flattenTree(group.items, group.children, expanded, filterMode, selected, 0);
                        List<ResultItem> leafItems = group.collectItems();
                        int completed = 0;
                        if (!leafItems.isEmpty()) {
                            Iterator<ResultItem> iterator = leafItems.iterator();
                            while (iterator.hasNext()) {
                                // `throwCountOverflow` is called only if the counter wraps to a
                                // negative value.
                                if (iterator.next().handled && ++completed < 0) {
                                    CollectionsKt.throwCountOverflow();
                                }
                            }
                        }
                        int total = group.collectItems().size();
                        row = new TaskGroup(group, isSelected, childRows, completed, total);
                    }
                }
            }
            if (row != null) {
                rows.add(row);
            }
        }
        // The row list is replaced as a whole and the adapter fully rebinds.
        this.adapter.items = rows;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Updates the header that sits above the task list:
     * - "X/Y <completed>" text where X is the number of cached leaf items and Y is the total
     * - The [ProgressDrawable] progress bar with the completed ratio
     */
    public final void bindProgress(Section section) {
        // Collects the leaves in two steps: the items of top-level ItemEntry entries first, then
        // every leaf of each group from `getGroups()`. No filter is applied.
        List itemResults = section.entries;
        ArrayList<ItemEntry> topLevelItems = new ArrayList<>();
        for (Object element : (List<?>) itemResults) {
            if (element instanceof ItemEntry) {
                topLevelItems.add((ItemEntry) element);
            }
        }
        List<ResultItem> groupItems = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(topLevelItems, 10));
        for (Object itemResult : topLevelItems) {
            groupItems.add(((ItemEntry) itemResult).item);
        }
        ArrayList<Group> groups = section.getGroups();
        ArrayList<ResultItem> nestedItems = new ArrayList<>();
        for (Group group : groups) {
            CollectionsKt.addAll(nestedItems, group.collectItems());
        }
        List allLeafItems = CollectionsKt.plus(groupItems, nestedItems);
        int total = allLeafItems.size();
        int completed = 0;
        if (!allLeafItems.isEmpty()) {
            for (Object element : allLeafItems) {
                if (((ResultItem) element).handled && (completed = completed + 1) < 0) {
                    CollectionsKt.throwCountOverflow();
                }
            }
        }
        // For example, 3 top-level items with 1 handled plus a group of 4 leaves with 2 handled
        // give "3/7".
        String str = completed + "/" + total;
        Context context = getContext();
        String string = LocaleResources.getLocalizedResources(context).getString(R.string.wm_menu_tasks_completed_label);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str + " " + string);
        // Only the "X/Y" part is bold.
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.progressLabel.setText(spannableStringBuilder);
        this.progressLabel.setTextColor(this.colors.iconColor);

        // Continuing that example, 3/7 gives about 0.43. An empty section yields 0 instead of
        // dividing by zero, and the ratio is clamped to 0..1 before the drawable is redrawn.
        float ratio = total > 0 ? (float) completed / total : 0.0f;
        this.progressDrawable.progress = RangesKt.coerceIn(ratio, 0.0f, 1.0f);
        this.progressDrawable.invalidateSelf();
    }
}
