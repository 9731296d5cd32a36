/*
 * Wraps an icon with horizontal insets and reports a fixed intrinsic size, width leftInset + size
 * + rightInset and height size. A button therefore sizes its compound slot for icon and margins:
 * size 24 with margins 8 and 4 gives 36 by 24.
 */
package app.overlay2;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

public final class InsetIconDrawable extends InsetDrawable {
    public final int leftInset;
    public final int rightInset;
    public final int size;

    public InsetIconDrawable(Drawable drawable, int leftInset, int rightInset, int size) {
        super(drawable, leftInset, 0, rightInset, 0);
        this.leftInset = leftInset;
        this.rightInset = rightInset;
        this.size = size;
    }

    public final int getIntrinsicHeight() {
        return this.size;
    }

    public final int getIntrinsicWidth() {
        return this.leftInset + this.size + this.rightInset;
    }
}
