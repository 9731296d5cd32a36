/*
 * Draws a rounded-rectangle border as a dotted stroke inside the drawable's bounds. The
 * constructor fixes the paint's colour, width and dot spacing. On every call, draw rebuilds one
 * reused Path from the current bounds, while setAlpha and setColorFilter change that same paint
 * afterwards.
 */
package app.carousel;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public final class DashedBorderDrawable extends Drawable {
    /**
     * Passed to Path.addRoundRect, which reads eight values: an x and a y radius for each corner.
     */
    public final float[] corners;
    public final float strokeWidth;
    public final Paint paint;
    public final Path path;

    public DashedBorderDrawable(float[] corners,
                                float strokeWidth,
                                int color,
                                float alpha,
                                float dashLength) {
        this.corners = corners;
        this.strokeWidth = strokeWidth;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        // Alpha below 1 replaces the colour's own alpha byte: alpha 0.5 gives 127 (0x7F), so
        // 0xFF112233 becomes 0x7F112233. Alpha of 1 or more keeps the colour unchanged, including
        // its alpha.
        if (alpha < 1.0f) {
            int a = (int) (alpha * 255);
            p.setColor((a << 24) | (color & 0x00FFFFFF));
        } else {
            p.setColor(color);
        }

        // Near-zero dashes with round caps draw as dots.
        p.setStrokeCap(Paint.Cap.ROUND);
        // Each on-interval is 0.1 px long, so dot centres sit about dashLength + 0.1 px apart.
        p.setPathEffect(new DashPathEffect(new float[]{0.1f, dashLength}, 0f));
        this.paint = p;

        this.path = new Path();
    }

    @Override
    public final void draw(@NonNull Canvas canvas) {
        RectF insetRect = new RectF(getBounds());
        // The stroke is centred on the path, so insetting by half its width keeps it inside the
        // bounds; a 4 px stroke is inset 2 px per side.
        float inset = strokeWidth / 2f;
        insetRect.inset(inset, inset);

        Path p = path;
        // Reset is needed because the Path is reused; without it, every draw would append another
        // rectangle.
        p.reset();
        p.addRoundRect(insetRect, corners, Path.Direction.CW);

        canvas.drawPath(p, this.paint);
    }

    @Override
    public final void setAlpha(int alpha) {
        // Overrides the alpha byte computed in the constructor.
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
