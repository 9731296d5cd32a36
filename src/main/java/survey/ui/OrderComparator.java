/*
 * Sorts question records by questionIndex in ascending order. A null index counts as
 * Integer.MAX_VALUE, so indexes 2, null, 0 sort as 0, 2, null.
 */
package survey.ui;

import java.util.Comparator;

import app.comment.WMQuestionDto;
import kotlin.comparisons.ComparisonsKt;

public final class OrderComparator implements Comparator {
    @Override
    public int compare(Object a, Object b) {
        int index1 = ((WMQuestionDto)a).questionIndex != null ? ((Number)((WMQuestionDto)a).questionIndex).intValue() : Integer.MAX_VALUE;
        int index2 = ((WMQuestionDto)b).questionIndex != null ? ((Number)((WMQuestionDto)b).questionIndex).intValue() : Integer.MAX_VALUE;
        return ComparisonsKt.compareValues(index1, index2);
    }
}
