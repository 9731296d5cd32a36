/*
 * A tree node that pairs a group deployable with the result items built for it and its built child
 * groups, as produced by ResultBuilder.buildGroup.
 */
package app.model3;

import java.util.ArrayList;
import java.util.List;

import app.survey.GroupDeployable;

import kotlin.collections.CollectionsKt;

public final class Group {
   public final GroupDeployable node;
   public final ArrayList<ResultItem> items;
   public final ArrayList<Group> children;

   public Group(GroupDeployable node, ArrayList<ResultItem> items, ArrayList<Group> children) {
      this.node = node;
      this.items = items;
      this.children = children;
   }

   // Items of this group followed by the items of all nested groups.
   public final List<ResultItem> collectItems() {
      ArrayList items = this.items;
      ArrayList children = this.children;
      ArrayList nestedItems = new ArrayList<>();

      for (Group child : (ArrayList<Group>) children) {
         CollectionsKt.addAll(nestedItems, child.collectItems());
      }

      // Depth first: a group with items [a], whose child holds [b] and grandchild holds [c], gives
      // [a, b, c].
      return CollectionsKt.plus(items, nestedItems);
   }
}
