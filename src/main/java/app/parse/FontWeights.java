/*
 * Fixed table from CSS font-weight strings to ints: normal and bold map to 400 and 700, the nine
 * numeric strings to their own values, and bolder and lighter to the relative markers 1 and -1.
 */
package app.parse;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/** CSS `font-weight` keyword/numeric values. */
public abstract class FontWeights {

    /**
     * Lookups are exact and case-sensitive, so "Bold" or " 700" find no entry.
     */
    public static final Map<String, Integer> weights = MapsKt.mapOf(
            TuplesKt.to("normal", 400),
            TuplesKt.to("bold", 700),
            TuplesKt.to("bolder", 1),
            TuplesKt.to("lighter", -1),
            TuplesKt.to("100", 100),
            TuplesKt.to("200", 200),
            TuplesKt.to("300", 300),
            TuplesKt.to("400", 400),
            TuplesKt.to("500", 500),
            TuplesKt.to("600", 600),
            TuplesKt.to("700", 700),
            TuplesKt.to("800", 800),
            TuplesKt.to("900", 900)
    );
}
