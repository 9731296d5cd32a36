/*
 * Orders related deployables ascending by orderIndex. Each argument is cast, so only
 * RelatedDeployable values can be compared.
 */
package app.model3;

import java.util.Comparator;

import app.survey.RelatedDeployable;

import kotlin.comparisons.ComparisonsKt;

public final class PriorityComparator implements Comparator {
   @Override
   public final int compare(Object o1, Object o2) {
      return ComparisonsKt.compareValues(((RelatedDeployable)o1).orderIndex, ((RelatedDeployable)o2).orderIndex);
   }
}
