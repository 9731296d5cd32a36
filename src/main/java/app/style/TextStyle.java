/*
 * ElementStyle subclass that pushes its font and shadow settings onto an Android TextView.
 * applyFont sets typeface, optional underline, size and a parsed colour, logging any exception
 * instead of throwing; applyShadow adds a paint shadow layer only when a colour with opacity is
 * present.
 */
package app.style;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

import app.logging.SdkLogger;

public class TextStyle extends ElementStyle {
    public TextStyle() {
        super();
    }

    public final void applyFont(Context context, TextView textView) {
        try {
            FontStyle font = getFont();
            if (font != null) {
                textView.setTypeface(font.createTypeface(context), font.getStyleCode());
                if (font.getUnderline()) {
                    textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                }
                // The size value is passed as scaled pixels, so the system font scale is applied
                // on top.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.getSizeInPixels());
                String color = font.getColor();
                // Strings of two characters or fewer are skipped; Color.parseColor throws
                // IllegalArgumentException on other malformed values, which the catch logs after
                // the earlier settings have already been applied.
                if (color != null && color.length() > 2) {
                    textView.setTextColor(Color.parseColor(color));
                }
            }
        } catch (Exception e) {
            SdkLogger.error("WMTextWidgetView", "==ERR Failed to apply custom font  ==> Default Font " + e.getLocalizedMessage());
        }
    }

    public final void applyShadow(TextView textView) {
        ShadowStyle shadow = getShadow();
        if (shadow != null) {
            Integer colorWithOpacity = shadow.getColorWithOpacity();
            if (colorWithOpacity != null) {
                textView.getPaint().setShadowLayer(shadow.getBlurRadius(), shadow.getOffsetX(), shadow.getOffsetY(), colorWithOpacity.intValue());
            }
        }
    }
}
