/*
 * Turns collection, group and related-deployable data into a ResultSet of sections. buildSections
 * decides whether related deployables count, indexes them and the groups by experienceId, then
 * walks each visible collection's refs. Type 6 refs become groups through buildGroup, others
 * become items through buildItem, each wrapped with the ref's orderIndex. Items and groups must
 * pass isAllowed, which checks the visibility list and, under segmentation, the experience's
 * condition tree. Empty groups and sections are dropped.
 */
package app.model3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import app.conditions.ConditionNodeFactory;

import app.config.SegmentationConfig;

import app.survey.CollectionDeployable;
import app.survey.DeployableRef;
import app.survey.GroupDeployable;
import app.survey.LinkedItem;
import app.survey.RelatedDeployable;

import app.synotor.conditions.RuleNode;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public abstract class ResultBuilder {
   /**
    * Builds one section per collection that passes visibility and still has entries after
    * filtering.
    */
   public static ResultSet buildSections(ArrayList collections, ArrayList groups, ArrayList related, Function2 loader, LazyList visibility, FilterOptions filters) {
      Iterable allowedRelated;
      // Related items count only without filters, or when filters are enabled and activateCondition
      // passes. Otherwise the map is empty and type 1 refs load through the loader instead.
      if (filters != null) {
         boolean allowed;
         if (!filters.enabled) {
            allowed = false;
         } else {
            RuleNode activateCondition = filters.activateCondition;
            if (activateCondition == null) {
               allowed = true;
            } else {
               boolean result;
               try {
                  // Any Throwable, errors included, is caught, so evaluation never throws out of
                  // here.
                  result = ConditionNodeFactory.create(activateCondition).evaluate();
               } catch (Throwable e) {
                  // An activateCondition that fails to evaluate counts as passed.
                  result = true;
               }
               allowed = result;
            }
         }

         if (!allowed) {
            allowedRelated = CollectionsKt.emptyList();
         } else {
            allowedRelated = related;
         }
      } else {
         allowedRelated = related;
      }

      // Sized so the map need not rehash: 20 related give 20 / 0.75 + 1 = 27, while 5 give 7,
      // raised to the floor of 16.
      int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(allowedRelated, 10)), 16);
      LinkedHashMap relatedById = new LinkedHashMap<>(capacity);
      // Keyed by experienceId; when two related deployables share one, the later replaces the
      // earlier.
      for (Object element : allowedRelated) {
         relatedById.put(((RelatedDeployable)element).experienceId, element);
      }

      int groupCapacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(groups, 10)), 16);
      LinkedHashMap groupsById = new LinkedHashMap<>(groupCapacity);
      // Groups are keyed the same way, so a later group with the same experienceId replaces the
      // earlier.
      for (Object element : groups) {
         groupsById.put(((GroupDeployable)element).experienceId, element);
      }

      ArrayList sections = new ArrayList<>();
      for (CollectionDeployable collection : (ArrayList<CollectionDeployable>) collections) {
         Section section;
         // A collection that fails isAllowed produces no section, and its refs are never looked
         // at.
         if (isAllowed(collection, collection.experienceId, visibility)) {
            ArrayList snapshot = new ArrayList<>();
            for (DeployableRef ref : (ArrayList<DeployableRef>) collection.linkedDeployables) {
               int type = ref.type;
               int id = ref.id;
               // type 6 links a nested group
               if (type == 6) {
                  GroupDeployable groupNode = (GroupDeployable)groupsById.get(id);
                  // A ref to a group id absent from the map is skipped without error.
                  if (groupNode == null) {
                     continue;
                  }

                  // Each top-level group starts with an empty visited set, so one group may appear
                  // under several collections; the set only stops cycles within one chain.
                  Group group = buildGroup(groupNode, groupsById, relatedById, loader, visibility, SetsKt.emptySet());
                  if (group != null) {
                     int order = ref.orderIndex;
                     snapshot.add(new GroupEntry(group, order));
                  }
               } else {
                  ResultItem item = buildItem(type, id, relatedById, loader, visibility);
                  if (item != null) {
                     int order = ref.orderIndex;
                     snapshot.add(new ItemEntry(item, order));
                  }
               }
            }

            // A collection whose refs all resolved to nothing yields no section.
            if (!snapshot.isEmpty()) {
               String name = collection.name;
               // Entries are sorted by ref orderIndex, while expansion below scans the unsorted
               // snapshot; the outcome matches because it only asks whether any entry is visible.
               List sorted = CollectionsKt.sortedWith(snapshot, new OrderComparator());
               boolean isExpanded = false;
               // visible is true only for items built from the related map (defaults 128), and
               // plain items get false. So a section is expanded only when it holds such an item,
               // directly or in a nested group.
               for (Object element : snapshot) {
                  OrderedEntry entry = (OrderedEntry) element;
                  boolean visible;
                  if (entry instanceof ItemEntry) {
                     visible = ((ItemEntry)entry).item.visible;
                  } else {
                     if (!(entry instanceof GroupEntry)) {
                        throw new NoWhenBranchMatchedException();
                     }

                     visible = false;
                     for (Object groupItem : ((GroupEntry)entry).group.collectItems()) {
                        if (((ResultItem)groupItem).visible) {
                           visible = true;
                           break;
                        }
                     }
                  }

                  if (visible) {
                     isExpanded = true;
                     break;
                  }
               }

               // collection.defaultSetting becomes the section's pinned flag.
               section = new Section(name, sorted, isExpanded, collection.defaultSetting);
            } else {
               section = null;
            }
         } else {
            section = null;
         }

         if (section != null) {
            sections.add(section);
         }
      }

      // This runs after every section is built, so it removes whole sections and never changes
      // what the kept ones contain.
      if (filters != null && filters.showOnlyTasksTab) {
         ArrayList visibleSections = new ArrayList<>();
         for (Object element : sections) {
            if (((Section)element).expanded) {
               visibleSections.add(element);
            }
         }

         sections = visibleSections;
      }

      // filters is passed through unchanged, null included.
      return new ResultSet(sections, null, null, filters, null);
   }

   public static Group buildGroup(GroupDeployable group, LinkedHashMap groupsById, LinkedHashMap relatedById, Function2 loader, LazyList visibility, Set visited) {
      // visited holds the experienceIds on the current path; a group already on it is cut off, so
      // A linking B linking A builds A, then B, and stops.
      if (visited.contains(group.experienceId)) {
         return null;
      }

      if (!isAllowed(group, group.experienceId, visibility)) {
         return null;
      }

      // A new set is made per level, so siblings do not see each other's ids; only ancestors
      // count.
      Set nextVisited = SetsKt.plus(visited, Integer.valueOf(group.experienceId));
      ArrayList items = new ArrayList<>();
      ArrayList children = new ArrayList<>();
      for (LinkedItem ref : (ArrayList<LinkedItem>) group.linkedDeployables) {
         int type = ref.type;
         int id = ref.id;
         if (type == 6) {
            GroupDeployable nested = (GroupDeployable)groupsById.get(id);
            if (nested == null) {
               continue;
            }

            Group child = buildGroup(nested, groupsById, relatedById, loader, visibility, nextVisited);
            if (child == null) {
               continue;
            }

            children.add(child);
            continue;
         }

         ResultItem item = buildItem(type, id, relatedById, loader, visibility);
         if (item != null) {
            items.add(item);
         }
      }

      // A group with no surviving items and no children returns null, and the caller then drops
      // its ref.
      if (items.isEmpty() && children.isEmpty()) {
         return null;
      }

      return new Group(group, items, children);
   }

   public static ResultItem buildItem(int type, int itemId, LinkedHashMap relatedById, Function2 loader, LazyList visibility) {
      boolean enabled = true;
      // A type 1 id found in the related map takes the related path; a type 1 id missing from it,
      // for example when filters emptied the map, falls through to a plain loader lookup like any
      // other type.
      if (type == 1 && relatedById.containsKey(itemId)) {
         RelatedDeployable related = (RelatedDeployable)MapsKt.getValue(relatedById, itemId);
         // Visibility here and in isAllowed is checked with related.experienceId, not relatedDeployableId.
         if (!visibility.isVisible(related.experienceId)) {
            return null;
         }

         // With the display condition enabled but none set, the item is hidden.
         if (related.displayConditionEnabled) {
            RuleNode condition = related.displayCondition;
            if (condition == null) {
               return null;
            }

            if (!ConditionNodeFactory.create(condition).evaluate()) {
               return null;
            }
         }

         // Loaded by the related target's type and id; a null experience is accepted on this path,
         // unlike the plain path, and skips isAllowed.
         Experience experience = (Experience)loader.invoke(related.relatedDeployableType, related.relatedDeployableId);
         if (experience != null && !isAllowed(experience, related.experienceId, visibility)) {
            return null;
         }

         int relatedType = related.relatedDeployableType;
         int relatedId = related.relatedDeployableId;
         int priority = related.experienceId;
         String label = related.displayName;
         // Label order: a non-blank displayName, then a non-empty name, then the experience's
         // non-blank displayName, then its name, which may be null. Example: displayName "  " and
         // name "Intro" give "Intro".
         resolved: {
            if (label != null) {
               if (StringsKt.isBlank(label)) {
                  label = null;
               }

               if (label != null) {
                  break resolved;
               }
            }

            label = related.name;
            if (label.length() <= 0) {
               label = null;
            }

            if (label == null) {
               if (experience == null || (label = experience.displayName) == null || StringsKt.isBlank(label)) {
                  label = null;
               }

               if (label == null) {
                  label = experience != null ? experience.name : null;
               }
            }
         }

         String subtitle = related.description;
         // enabled stays true unless the activate condition is switched on; then a missing
         // condition disables the item and otherwise its evaluation decides.
         if (related.activateConditionEnabled) {
            RuleNode condition = related.activateCondition;
            enabled = condition == null ? false : ConditionNodeFactory.create(condition).evaluate();
         }

         // Defaults 128 sets no bit that ResultItem reads, so every argument is kept and visible
         // is true; priority carries the experienceId.
         return new ResultItem(relatedType, relatedId, experience, priority, label, subtitle, enabled, 128);
      }

      Experience experience = (Experience)loader.invoke(type, itemId);
      if (experience == null) {
         return null;
      }

      if (!isAllowed(experience, itemId, visibility)) {
         return null;
      }

      // Defaults 504 sets bits 8, 0x10, 0x20, 0x40 and 0x100, so the item is invisible, priority
      // is -1, label and subtitle are null, and enabled is true despite the false argument.
      return new ResultItem(type, itemId, experience, 0, null, null, false, 504);
   }

   public static boolean isAllowed(Experience experience, int id, LazyList visibility) {
      if (!visibility.isVisible(id)) {
         return false;
      }

      SegmentationConfig segmentation = experience.settings;
      // Conditions apply only with segmentation enabled; with it on but no tree, the experience is
      // allowed.
      if (segmentation != null && segmentation.getSegmentationEnabled()) {
         RuleNode root = experience.conditionTrees;
         if (root == null) {
            return true;
         }

         return ConditionNodeFactory.create(root).evaluate();
      }

      return true;
   }
}
