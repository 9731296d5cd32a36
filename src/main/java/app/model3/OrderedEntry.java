/*
 * Base for section entries, carrying the order index used when sorting a section.
 */
package app.model3;

public abstract class OrderedEntry {
   public OrderedEntry(int order) {
      this.order = order;
   }

   public final int order;
}
