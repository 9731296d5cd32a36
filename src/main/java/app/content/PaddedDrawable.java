package app.content;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import androidx.annotation.NonNull;

/**
 * Drawable that extends InsetDrawable to add horizontal padding (insets) around
 * an inner drawable. It reports `size` as its intrinsic height and (size + inset*2)
 * as its intrinsic width.
 */
public final class PaddedDrawable extends InsetDrawable {
    /**
     * The horizontal inset (in pixels) applied at the start/end of the drawable.
     */
    public final int inset;

    /**
     * The size (in pixels) before adding inset padding; reported as the intrinsic height,
     * and as the intrinsic width after adding (inset * 2).
     */
    public final int size;


    public PaddedDrawable(@NonNull Drawable innerDrawable, int inset, int size) {
        // Insets are applied only on the left and right. Top and bottom stay 0.
        super(innerDrawable, inset, 0, inset, 0);
        this.inset = inset;
        this.size = size;
    }

    @Override
    public final int getIntrinsicHeight() {
        return this.size;
    }

    @Override
    public final int getIntrinsicWidth() {
        // The inner drawable's intrinsic size is ignored. For example, size 24 with inset 8
        // reports 40 wide by 24 high.
        return this.size + (this.inset * 2);
    }
}
