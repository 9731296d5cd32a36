/*
 * Loads a font resource from the app package by name. It returns null on API levels up to 26, when
 * the name is not found (getFont on id 0 throws and is caught), or on any other error.
 */
package app.util2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

public abstract class FontLoader {
    public static Typeface loadFont(Context context, String fontName) {
        context.getClass();
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                int fontId = context.getResources().getIdentifier(
                        fontName, "font", context.getPackageName());
                return context.getResources().getFont(fontId);
            }
        } catch (Exception e) {
        }
        return null;
    }
} // FontLoader
