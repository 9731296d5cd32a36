/*
 * Raw Comparator used by GroupDeployable; both arguments are cast to LinkedItem, so other types
 * throw ClassCastException.
 */
package app.survey;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Ascending by [orderIndex]. */
public final class LinkedItemOrder implements Comparator {
    @Override
    public int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((LinkedItem) a).orderIndex, ((LinkedItem) b).orderIndex);
    }
}
