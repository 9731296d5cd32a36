/*
 * An ordered section entry that wraps a nested group.
 */
package app.model3;

public final class GroupEntry extends OrderedEntry {
   public GroupEntry(Group group, int order) {
      super(order);
      this.group = group;
   }

   public final Group group;
}
