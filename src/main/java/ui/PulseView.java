/*
 * Draws two concentric stroked circles in a fixed blue that grow and fade as progress rises,
 * redrawing whenever progress is set.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public final class PulseView extends View {
    public float progress;
    public final Paint paint;

    public PulseView(Context context) {
        super(context);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
        paint.setColor(Color.parseColor("#3393D2"));

        this.paint = paint;
    }

    public final float getProgress() {
        return this.progress;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.getClass();
        Paint p = this.paint;
        float progress = this.progress;
        // At progress 0 the inner circle has radius 30 and alpha 255 and the outer circle radius
        // 60 and alpha 180. At progress 1 the radii reach 90 and 150 and both circles are fully
        // transparent.
        p.setAlpha((int) (255 * (1 - progress)));
        canvas.drawCircle((float) getWidth() / 2, (float) getHeight() / 2, 30 + 60  * progress, p);
        p.setAlpha((int) (180 * (1 - this.progress)));
        canvas.drawCircle((float) getWidth() / 2, (float) getHeight() / 2, 60 + 90 * progress, p);
    }

    public final void setProgress(float progress) {
        this.progress = progress;
        // invalidate schedules onDraw, so the new progress appears on the next frame.
        invalidate();
    }
}
