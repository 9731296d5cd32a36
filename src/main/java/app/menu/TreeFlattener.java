/*
 * Turns a nested tree of ResultItem objects and Group objects into per-level lists of ChildItem
 * rows, with Leaf rows for a level's items followed by SubGroup rows for its groups. Each SubGroup
 * carries its own children, which are already built by the recursive call. When the section is
 * expanded, items pass through matchesFilter and each group gets badge counts from its handled
 * items; when collapsed, nothing is filtered and the badges are zero. openGroupIds decides which
 * subgroups start expanded. A final pass rebuilds every row to set isLast, because the last row is
 * only known once empty groups have been dropped.
 */
package app.menu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

import app.model3.Group;
import app.model3.ResultItem;

public abstract class TreeFlattener {

  /**
   * Builds one level of the tree. Leaves come first, then subgroups at currentDepth, whose
   * children are built recursively at currentDepth + 1. In an expanded section, only items that
   * match the filter are kept.
   */
  public static final ArrayList<ChildItem> flattenTree(ArrayList<ResultItem> items, ArrayList<Group> groups, boolean sectionExpanded, FilterMode currentFilterMode, Set<Integer> openGroupIds, int currentDepth) {
    // When the section is collapsed, the incoming list itself is used unfiltered.
    ArrayList<ResultItem> filteredItems;
    if (sectionExpanded) {
      ArrayList<ResultItem> tmpFiltered = new ArrayList();
      Iterator localIterator = items.iterator();
      while (localIterator.hasNext()) {
        Object element = localIterator.next();
        ResultItem item = (ResultItem) element;
        if (TreeFlattener.matchesFilter(item, currentFilterMode)) {
          tmpFiltered.add(item);
        }
      }
      filteredItems = tmpFiltered;
    } else {
      filteredItems = items;
    }
    // Leaves are created with isLast false for now; the final pass below sets the real value.
    ArrayList<Leaf> tmpLeaves = new ArrayList(CollectionsKt.collectionSizeOrDefault(filteredItems, 10));
    Iterator localIterator = filteredItems.iterator();
    while (localIterator.hasNext()) {
      ResultItem item = (ResultItem) localIterator.next();
      tmpLeaves.add(new Leaf(item, false, currentDepth));
    }
    ArrayList<SubGroup> valueList = new ArrayList();
    Iterator localIterator2 = groups.iterator();
    while (localIterator2.hasNext()) {
      Object element = localIterator2.next();
      Group group = (Group) element;
      // Children are built before deciding whether to keep the group, so in an expanded section a
      // group survives only if some filtered descendant remains. Recursion stops at groups with no
      // children.
      ArrayList<ChildItem> childItems = TreeFlattener.flattenTree(group.items, group.children, sectionExpanded, currentFilterMode, openGroupIds, currentDepth + 1);
      // Empty groups are dropped: in an expanded section when nothing matches, otherwise when the
      // group holds no items.
      SubGroup targetGroup = sectionExpanded && childItems.isEmpty() || !sectionExpanded && group.collectItems().isEmpty() ? null : new SubGroup(group, openGroupIds.contains(group.node.experienceId), currentDepth, false, sectionExpanded ? (int) TreeFlattener.getBadgeCompleted(group.collectItems()) : 0, sectionExpanded ? group.collectItems().size() : 0, childItems);
      if (targetGroup != null) {
        valueList.add(targetGroup);
      }
    }
    // Concatenation keeps every leaf ahead of every subgroup at this level.
    List<ChildItem> combinedChildren = CollectionsKt.plus(tmpLeaves, valueList);
    ArrayList<ChildItem> result = new ArrayList(CollectionsKt.collectionSizeOrDefault(combinedChildren, 10));
    int i = 0;
    Iterator localIterator3 = combinedChildren.iterator();
    while (localIterator3.hasNext()) {
      Object element = localIterator3.next();
      Object cm = element;
      ChildItem transformed;
      if (cm instanceof Leaf) {
        // Only the row at the last index of the combined list is marked last. With 2 leaves and 1
        // subgroup that is the subgroup at index 2; with no subgroups it is the final leaf.
        boolean isLast = i == CollectionsKt.getLastIndex(combinedChildren);
        ResultItem item = ((Leaf) cm).item;
        int depth = ((Leaf) cm).depth;
        transformed = new Leaf(item, isLast, depth);
      } else if (cm instanceof SubGroup) {
        Group group = ((SubGroup) cm).group;
        boolean expanded = ((SubGroup) cm).isExpanded;
        int depth = ((SubGroup) cm).depth;
        boolean isLast = i == CollectionsKt.getLastIndex(combinedChildren);
        int completed = ((SubGroup) cm).badgeCompleted;
        int total = ((SubGroup) cm).badgeTotal;
        List children = ((SubGroup) cm).children;
        transformed = new SubGroup(group, expanded, depth, isLast, completed, total, children);
      } else {
        // Reached only if a row is neither a Leaf nor a SubGroup.
        NoWhenBranchMatchedException noWhenBranchMatchedException = new NoWhenBranchMatchedException();
        throw noWhenBranchMatchedException;
      }
      result.add(transformed);
      i++;
    }
    return result;
  }

  /**
   * Counts items whose handled flag is set, and throws if the count wraps past Integer.MAX_VALUE
   * into negatives.
   */
  private static final int getBadgeCompleted(Collection items) {
    int count = 0;
    Iterator localIterator = items.iterator();
    while (localIterator.hasNext()) {
      Object localObject = localIterator.next();
      ResultItem item = (ResultItem) localObject;
      if (item.handled && ++count < 0) {
        CollectionsKt.throwCountOverflow();
      }
    }
    return count;
  }

  public static final boolean matchesFilter(ResultItem item, FilterMode filterMode) {
    // The branch is chosen by the constant's position in FilterMode, so reordering those constants
    // changes the filtering. The first keeps everything, the second keeps only unhandled items,
    // the third keeps only handled ones, and any other value throws.
    switch (filterMode.ordinal()) {
      case 0:
        boolean bl = true;
        return bl;
      case 1:
        return !item.handled;
      case 2:
        return item.handled;
      default:
        throw new NoWhenBranchMatchedException();
    }
  }
}
