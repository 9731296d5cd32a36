/*
 * Paints a box-shadow: a rounded rectangle taken from the bounds minus per-side insets, grown by
 * spread and shifted by an offset. With no blur it draws one solid shape. With blur it fakes the
 * soft edge by stacking up to 25 translucent rounded rectangles. Only the shadow is drawn, never
 * the box it belongs to. One Paint is reused for every layer; setColorFilter reaches it, while
 * setAlpha is ignored.
 */
package app.carousel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class ShadowDrawable extends Drawable {

    public final float radius;
    public final int shadowColor;
    public final float blur;
    public final float spread;
    public final float offsetX;
    public final float offsetY;

    /**
     * The insets shrink the base rectangle; spread, blur and offset then extend outward from that
     * smaller rectangle.
     */
    public final int insetLeft;
    public final int insetTop;
    public final int insetRight;
    public final int insetBottom;

    public final Paint paint;

    public ShadowDrawable(
            float radius,
            int color,
            float blur,
            float spread,
            float offsetX,
            float offsetY,
            int insetLeft,
            int insetTop,
            int insetRight,
            int insetBottom
    ) {

        this.radius = radius;
        this.shadowColor = color;
        this.blur = blur;
        this.spread = spread;
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        this.insetLeft = insetLeft;
        this.insetTop = insetTop;
        this.insetRight = insetRight;
        this.insetBottom = insetBottom;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        this.paint = paint;
    }

    @Override
    public final void draw(Canvas canvas) {

        canvas.getClass();

        RectF rect = new RectF(
                (float) this.getBounds().left + this.insetLeft,
                (float) this.getBounds().top + this.insetTop,
                (float) this.getBounds().right - this.insetRight,
                (float) this.getBounds().bottom - this.insetBottom
        );

        RectF shadowRect;

        // Blur of zero or less takes the hard-edged path: with radius 8 and spread 4, the
        // rectangle grows 4 px per side, gets corner radius 12 and is shifted by the full offset.
        if (this.blur <= 0.0F) {

            this.paint.setColor(this.shadowColor);

            shadowRect = new RectF(rect);
            shadowRect.inset(-this.spread, -this.spread);
            shadowRect.offset(this.offsetX, this.offsetY);

            float totalRadius = this.radius + this.spread;

            canvas.drawRoundRect(
                    shadowRect,
                    totalRadius,
                    totalRadius,
                    this.paint
            );

        } else {

            int alpha = Color.alpha(this.shadowColor);
            int red = Color.red(this.shadowColor);
            int green = Color.green(this.shadowColor);
            int blue = Color.blue(this.shadowColor);

            // Twenty-five layers are considered, with i running from 24 down to 0.
            int steps = 24;

            // Blur is approximated by layered rounded rects that fade toward the outside.
            for (int i = steps; -1 < i; --i) {

                // fraction runs from 1 for the outermost layer to 0 for the innermost; outer
                // layers are drawn first, so the smaller, stronger ones land on top.
                float fraction = (float) i / (float) steps;

                // Each layer gets (1 - fraction²) / 24 of the colour's alpha, and overlapping
                // layers add up toward the centre. For alpha 255, i = 0 gives 10, i = 12 (fraction
                // 0.5) gives 7, and i = 24 gives 0. Colours with alpha below 24 round every layer
                // to 0 and draw nothing in this path.
                float layerAlpha =
                        (1.0F - fraction * fraction)
                                * (float) alpha
                                / (float) steps;

                int stepAlpha = (int) layerAlpha;

                if (stepAlpha > 0) {

                    this.paint.setColor(Color.argb(stepAlpha, red, green, blue));

                    // The outermost drawn layer grows by almost spread + blur and the innermost by
                    // spread alone; the corner radius grows by the same amount, so the curves stay
                    // concentric.
                    float grow =
                            this.spread + this.blur * fraction;

                    shadowRect = new RectF(rect);
                    shadowRect.inset(-grow, -grow);

                    // The offset applies fully to the innermost layer and fades to none at the
                    // outer edge.
                    shadowRect.offset(
                            this.offsetX * (1.0F - fraction),
                            this.offsetY * (1.0F - fraction)
                    );

                    float totalRadius = this.radius + grow;

                    canvas.drawRoundRect(
                            shadowRect,
                            totalRadius,
                            totalRadius,
                            this.paint
                    );
                }
            }
        }
    }

    /**
     * Alpha from callers is ignored; transparency comes only from shadowColor's alpha.
     */
    @Override
    public final void setAlpha(int alpha) {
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
