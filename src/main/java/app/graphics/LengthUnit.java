/*
 * Length units, each with the suffix written after a number, plus a lookup map from lowercase
 * suffix to unit.
 */
package app.graphics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Units of a {@link Length}; suffix is the text written after the number. */
public enum LengthUnit {
    PX("px"), PT("pt"), PC("pc"), CM("cm"), MM("mm"), IN("in"), EM("em"), EX("ex"), PERCENT("%");

    public final String suffix;

    LengthUnit(String suffix) {
        this.suffix = suffix;
    }

    /** The two-letter units by lowercase name; percent is read separately. */
    public static final Map<String, LengthUnit> UNITS_BY_NAME = new HashMap<>();

    static {
        for (LengthUnit unit : values()) {
            // Locale.US keeps the lowercasing the same whatever the device language is, so "PX"
            // style keys never depend on locale rules.
            if (unit != PERCENT) UNITS_BY_NAME.put(unit.suffix.toLowerCase(Locale.US), unit);
        }
    }
}
