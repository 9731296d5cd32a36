/*
 * Sorts ordered section entries ascending by their order value, putting item and group entries
 * into one sequence.
 */
package app.model3;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class OrderComparator implements Comparator {
   @Override
   public final int compare(Object o1, Object o2) {
      return ComparisonsKt.compareValues(((OrderedEntry)o1).order, ((OrderedEntry)o2).order);
   }
}
