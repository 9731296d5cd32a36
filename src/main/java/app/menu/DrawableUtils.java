/*
 * Static styling helpers: a solid rounded-rectangle background, a color with its alpha channel
 * replaced, and a hex color parse that falls back to a default.
 */
package app.menu;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.Nullable;

public abstract class DrawableUtils {

    public static final GradientDrawable createRoundedBackground(int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(radius);
        shape.setColor(color);
        return shape;
    }

    public static final int withAlpha(int color, float alphaFraction) {
        // The fraction is scaled to 0-255 and truncated, so 0.5 gives 127. The input color's own
        // alpha is discarded.
        int a = (int) (255 * alphaFraction);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }

    public static final int parseColorOr(int defaultColor, @Nullable String hex) {
        if (hex != null) {
            Integer parsed = null;
            try {
                // Any parse failure, such as a bad format or an unknown name, is swallowed, so the
                // default is returned instead.
                parsed = Color.parseColor(hex);
            } catch (Exception ignored) {
            }
            if (parsed != null) return parsed;
        }
        return defaultColor;
    }
}
