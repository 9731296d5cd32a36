/*
 * Converts dp to pixels using the system display density; for example, 10 dp at density 2.0 gives
 * 20.0 px.
 */
package app.util2;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public abstract class DimensionUtils {
    public static final float dpToPx(int dpValue) {
        DisplayMetrics r = Resources.getSystem().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, r);
    }
}
