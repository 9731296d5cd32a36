/*
 * Raw Comparator that casts both arguments to View, throwing ClassCastException for anything else.
 * It sorts ascending, so elevation 2 with translationZ 1 (total 3) comes before elevation 4. The
 * totals are compared as boxed Floats.
 */
package app.element;

import android.view.View;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders views by their total Z (elevation plus translationZ).
public final class ElevationComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        View viewA = (View) a;
        float elevationA = viewA.getElevation();
        Float liftedTopValue = viewA.getTranslationZ() + elevationA;

        View viewB = (View) b;
        float elevationB = viewB.getElevation();

        return ComparisonsKt.compareValues(
                liftedTopValue,
                viewB.getTranslationZ() + elevationB);
    }
}
