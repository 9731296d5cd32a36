package app.content;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.annotation.NonNull;

/**
 * A text style span that applies a custom Typeface (font) to a piece of text.
 * This can be used with SpannableString to change the font of a specific range.
 */
public final class TypefaceSpan extends MetricAffectingSpan {
    /**
     * The typeface to apply to the range of text.
     */
    public final Typeface typeface;


    public TypefaceSpan(@NonNull Typeface typeface) {
        super();
        this.typeface = typeface;
    }

    @Override
    public final void updateDrawState(@NonNull TextPaint textPaint) {
        textPaint.setTypeface(this.typeface);
    }

    /**
     * Measure and draw both use the typeface, so the text is laid out with the same font it is
     * drawn with.
     */
    @Override
    public final void updateMeasureState(@NonNull TextPaint textPaint) {
        textPaint.setTypeface(this.typeface);
    }
}
