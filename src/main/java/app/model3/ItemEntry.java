/*
 * An ordered section entry that wraps a single result item.
 */
package app.model3;

public final class ItemEntry extends OrderedEntry {
   public ItemEntry(ResultItem item, int order) {
      super(order);
      this.item = item;
   }

   public final ResultItem item;
}
