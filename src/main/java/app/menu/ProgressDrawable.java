/*
 * Draws a horizontal progress bar with three parts: a rounded track for the unfilled part, a small
 * round dot at the far end while progress is below 1, and a rounded fill from the start. progress
 * is a fraction of the width, read at draw time. rtl, updated on layout-direction changes, mirrors
 * the whole drawing so that the bar fills from the right.
 */
package app.menu;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

import kotlin.ranges.RangesKt;

public final class ProgressDrawable extends Drawable {
    public final int progressColor;
    public final int trackColor;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public float progress;
    public boolean rtl;
    public final float cornerRadius;
    public final float minWidth;

    public ProgressDrawable(int progressColor, float cornerRadius, int trackColor) {
        this.progressColor = progressColor;
        this.trackColor = trackColor;
        this.paint.setStyle(Paint.Style.FILL);
        // The given radius is multiplied by 4. The result sets both the gap between the fill and
        // the track and the diameter of the end dot.
        this.cornerRadius = cornerRadius * 4.0f;
        this.minWidth = this.cornerRadius;
    }

    @Override
    public final void draw(@NonNull Canvas canvas) {
        float width = getBounds().width();
        float height = getBounds().height();
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        float f = 2;
        // This is the fill length in pixels, so progress 0.25 on a 200px width gives 50px.
        float floatValue = width * this.progress;
        int saved = canvas.save();
        // Mirroring the canvas lets the same left-to-right code draw right to left.
        if (this.rtl) {
            canvas.translate(width, 0.0f);
            canvas.scale(-1.0f, 1.0f);
        }
        float f2 = floatValue + this.cornerRadius;
        float right = width;
        // The track starts one cornerRadius past the end of the fill, leaving a gap. With a 50px
        // fill and an 8px radius it starts at 58px; when that point reaches the width, no track is
        // drawn.
        float min = RangesKt.coerceAtMost(f2, right);
        if (min < right) {
            this.paint.setColor(this.trackColor);
            this.rect.set(min, 0.0f, right, height);
            canvas.drawRoundRect(this.rect, height / f, height / f, this.paint);
        }
        if (this.progress < 1.0f) {
            this.paint.setColor(this.progressColor);
            // The end dot is a minWidth-sized square at the right edge, centred vertically and
            // rounded into a circle by half its size.
            this.rect.set(right - this.minWidth, (height - this.minWidth) / f, right, (this.minWidth + height) / f);
            canvas.drawRoundRect(this.rect, this.minWidth / f, this.minWidth / f, this.paint);
        }
        // The fill is drawn last, on top of the other parts, with its ends rounded by half the
        // height, and only when there is some progress.
        if (floatValue > 0.0f) {
            this.paint.setColor(this.progressColor);
            this.rect.set(0.0f, 0.0f, floatValue, height);
            canvas.drawRoundRect(this.rect, height / f, height / f, this.paint);
        }
        // Restoring removes the mirror, so later drawing on the same canvas is not flipped.
        canvas.restoreToCount(saved);
    }

    @Override
    public final boolean onLayoutDirectionChanged(int layoutDirection) {
        // It returns true only when the direction actually changes.
        boolean newRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL;
        if (newRtl == this.rtl) {
            return false;
        }
        this.rtl = newRtl;
        invalidateSelf();
        return true;
    }

    @Override
    public final void setAlpha(int alpha) {
        // Alpha and the color filter go to the single shared paint, so they affect the track, the
        // dot and the fill alike.
        this.paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
