/*
 * Paints a decorative highlight made of two white, gradient-filled circles whose positions and
 * sizes are fractions of the drawable's bounds; it draws nothing else.
 */
package app.menu;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public final class GlowDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int transparentWhite = Color.argb(0, 255, 255, 255);
    public final int translucentWhite = Color.argb(64, 255, 255, 255);

    @Override
    public final void draw(@NonNull Canvas canvas) {
        float width = getBounds().width();
        float height = getBounds().height();
        // Empty or zero-size bounds draw nothing.
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        // The gradient runs vertically from transparent at -20% of the height to translucent at
        // 90%. The circle is centred right of and above the bounds, so only its lower-left part
        // shows.
        this.paint.setShader(new LinearGradient(0.0f, (-height) * 0.2f, 0.0f, 0.9f * height, this.transparentWhite, this.translucentWhite, Shader.TileMode.CLAMP));
        canvas.drawCircle(width * 1.22f, (-height) * 0.16f, width * 0.62f, this.paint);
        // The second circle sits near the left edge at 72% of the height. Its gradient is
        // reversed, bright from 20% of the height and fading out toward 120%.
        this.paint.setShader(new LinearGradient(0.0f, 0.2f * height, 0.0f, height * 1.2f, this.translucentWhite, this.transparentWhite, Shader.TileMode.CLAMP));
        canvas.drawCircle(width * 0.064f, height * 0.72f, width * 0.49f, this.paint);
        this.paint.setShader(null);
    }

    /**
     * This setter and setColorFilter do nothing, so callers cannot fade or tint this drawable.
     */
    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
