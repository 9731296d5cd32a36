/*
 * Parses colour strings with an extra alpha factor, and reports the navigation bar height when the
 * default display is rotated 90 or 270 degrees. The two inset methods differ only in the rotation
 * they test. Each returns 0 for any other rotation, when the system dimension is missing, or on
 * any exception.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

public abstract class DisplayUtils {

    public static Integer parseColorWithAlpha(String color, float alpha) {
        try {
            if (color != null && color.length() != 0) {
                int cl = Color.parseColor(color);
                // The factor scales the colour's own alpha. For example, #80FF0000 (alpha 128)
                // with alpha 0.5 gives round(64.0) = 64. A six-digit colour starts at alpha 255.
                int alphaFraction = Math.round(Color.alpha(cl) * alpha);
                return Color.argb(alphaFraction, Color.red(cl), Color.green(cl), Color.blue(cl));
            }
            // With a null or empty colour, only a zero alpha yields a value (0, fully
            // transparent). Any other alpha, like a parse failure, gives null.
            if (alpha == 0.0f) return 0;
        } catch (Exception e) {
            Log.e("parseColor", String.valueOf(e.getMessage()));
        }
        return null;
    }

    @SuppressLint("InternalInsetResource")
    public static int getNavBarSizeIfRotation90(Activity activity) {
        try {
            Object systemService = activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            systemService.getClass();
            int rotation = ((WindowManager) systemService).getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_90) {
                Resources resources = activity.getApplicationContext().getResources();
                // Looks up the framework's navigation_bar_height dimension by name; an id of 0
                // means it is not defined.
                int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                if (id > 0) {
                    return resources.getDimensionPixelSize(id);
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    @SuppressLint("InternalInsetResource")
    public static int getNavBarSizeIfRotation270(Activity activity) {
        try {
            Object systemService = activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            systemService.getClass();
            int rotation = ((WindowManager) systemService).getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_270) {
                Resources resources = activity.getApplicationContext().getResources();
                int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                if (id > 0) {
                    return resources.getDimensionPixelSize(id);
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }
} // DisplayUtils
