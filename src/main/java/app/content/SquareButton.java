package app.content;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import app.style.CornerRadiusStyle;

/**
 * SquareButton is a custom Button view that ensures that when its corner radius
 * is at least 40% of its height (i.e. it’s “round”) and its width is roughly equal
 * to its height, it measures itself as a true square. The side length is set to the
 * larger of its measured width or height.
 *
 */
public final class SquareButton extends AppCompatButton {
    /**
     * To convert dp to pixels
     */
    public final Context context;
    /**
     * Provides corner radius values; only getTopLeft() is used here.
     */
    public final CornerRadiusStyle cornerRadius;

    public SquareButton(@NonNull Context context, @Nullable CornerRadiusStyle cornerRadius) {
        super(context);
        this.context = context;
        this.cornerRadius = cornerRadius;
    }


    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // A null cornerRadius gives radius 0, so the button never counts as round when its height
        // is positive.
        int topLeftRadiusDp = this.cornerRadius != null ? this.cornerRadius.getTopLeft() : 0;
        // Scales the top-left radius by display density before comparing it with the pixel height.
        // The result is truncated to int.
        int radiusPx = (int)(topLeftRadiusDp * this.context.getResources().getDisplayMetrics().density);
        // For example, a height of 100 px needs a scaled radius of at least 40.
        boolean isRound = radiusPx >= measuredHeight * 0.4F;
        int thresholdPx = (int)(20.0f *this.context.getResources().getDisplayMetrics().density);
        // The tolerance is 20 scaled by density. At density 2 that is 40 px, so 100x139 still
        // counts as square but 100x140 does not.
        boolean isRoughlySquare = Math.abs(measuredWidth - measuredHeight) < thresholdPx;
        if (isRound && isRoughlySquare) {
            // Using the larger side keeps both measured dimensions from shrinking. This overrides
            // what super.onMeasure set.
            int side = Math.max(measuredWidth, measuredHeight);
            setMeasuredDimension(side, side);
        }

    }
}
