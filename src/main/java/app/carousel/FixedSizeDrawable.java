/*
 * GradientDrawable whose intrinsic width and height both equal the given size, so it reports a
 * size-by-size square whatever its shape settings.
 */
package app.carousel;

import android.graphics.drawable.GradientDrawable;

public final class FixedSizeDrawable extends GradientDrawable {
    public final int size;

    public FixedSizeDrawable(int size) {
        this.size = size;
    }

    @Override
    public final int getIntrinsicHeight() {
        return this.size;
    }

    @Override
    public final int getIntrinsicWidth() {
        return this.size;
    }
}
