/*
 * One named section of sorted entries, each an item or a group, with flags for whether it is
 * expanded and pinned.
 */
package app.model3;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class Section {
   public Section(String name, List<OrderedEntry> entries, boolean expanded, boolean pinned) {
      this.name = name;
      this.entries = entries;
      this.expanded = expanded;
      this.pinned = pinned;
   }

   /**
    * Keeps only group entries, in entry order, and unwraps them; item entries are skipped, so a
    * section of items alone gives an empty list.
    */
   public final ArrayList<Group> getGroups() {
      Iterable entries = this.entries;
      ArrayList groupEntries = new ArrayList<>();

      for (Object entry : entries) {
         if (entry instanceof GroupEntry) {
            groupEntries.add(entry);
         }
      }

      ArrayList groups = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(groupEntries, 10));

      for (GroupEntry entry : (ArrayList<GroupEntry>) groupEntries) {
         groups.add(entry.group);
      }

      return groups;
   }

   public final String name;
   public final List<OrderedEntry> entries;
   public final boolean expanded;
   public final boolean pinned;
}
