/*
 * Full-screen dim layer with a transparent cut-out around a target rectangle, drawn through an
 * offscreen bitmap. Each draw clears the bitmap, fills it with the scrim color, punches the hole
 * with a CLEAR-mode paint as either a padded rounded rectangle or a circle, then copies the bitmap
 * onto the view's canvas. Touches inside a slightly enlarged hole are not handled, so they reach
 * the views beneath. Every setter invalidates, so the next draw uses the new value.
 */
package app.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.util2.PopupRoots;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HighlightScrimView extends FrameLayout {
   /**
    * Minimum hole padding: 8 dp in pixels, truncated, for example 16 at density 2.
    */
   public final int holePadding;
   public float paddingScale;
   public final Paint paint;
   public Bitmap buffer;
   public Canvas bufferCanvas;
   /**
    * Multiplier applied to the scrim color's own alpha; fixed at 1.0, so the color's alpha is used
    * unchanged.
    */
   public final float scrimAlpha;
   public @Nullable RectF hole;
   /**
    * A negative radius, the default, makes onDraw use the computed padding as the corner radius.
    */
   public int cornerRadiusX;
   public int cornerRadiusY;
   public int scrimColor;
   /**
    * Window size taken at construction; it sizes the first buffer and sets the 30% limit in the
    * circle test.
    */
   public final int screenWidth;
   public final int screenHeight;

   public final void setHole(@Nullable final RectF value) {
      // Stores a copy, so later edits to the caller's RectF can't move the hole without an
      // invalidate.
      this.hole = value != null ? new RectF(value) : null;
      this.invalidate();
   }

   public final void setPaddingScale(float paddingScale) {
      this.paddingScale = paddingScale;
      this.invalidate();
   }

   /**
    * @noinspection SameParameterValue
    */
   public final void setScrimColor(int color) {
      this.scrimColor = color;
      this.invalidate();
   }

   @SuppressWarnings("unused")
   public final void setHole(@NotNull final Rect value) {
      this.hole = new RectF(value);
      this.invalidate();
   }

   public final void resizeBuffer(int w, int h) {
      // Zero or negative sizes are ignored. A new ARGB_8888 bitmap is made only when the size
      // differs, and the previous one is recycled first.
      if (w > 0 && h > 0) {
         if (this.buffer == null || this.buffer.getWidth() != w || this.buffer.getHeight() != h) {
            if (this.buffer != null) {
               this.buffer.recycle();
            }

            this.buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            this.bufferCanvas = new Canvas(this.buffer);
         }

      }
   }

   @Override
   public final void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      this.resizeBuffer(w, h);
   }

   @Override
   public final void onDraw(@NotNull final Canvas canvas) {
      super.onDraw(canvas);
      final Bitmap buffer = this.buffer;
      if (buffer != null) {
         final Canvas bufferCanvas = this.bufferCanvas;
         if (bufferCanvas != null) {
            this.resizeBuffer(this.getWidth(), this.getHeight());
            // Clearing removes the previous frame's hole before the scrim is filled again.
            // Example: the default argb(200,0,0,0) with scrimAlpha 1.0 keeps alpha 200.
            bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bufferCanvas.drawColor(Color.argb((int) (Color.alpha(this.scrimColor) * this.scrimAlpha), Color.red(this.scrimColor), Color.green(this.scrimColor), Color.blue(this.scrimColor)));
            final RectF hole = this.hole;
            if (hole == null) {
               canvas.drawBitmap(buffer, 0.0F, 0.0F, null);
               return;
            }
            // Padding grows with the hole but never drops below holePadding.
            int sizePadding = Math.min((int) hole.width(), (int) hole.height()) / 20;
            // Example at density 2 (holePadding 16): a 300x100 hole gives 100/20 = 5, so the
            // padding is 16 times paddingScale; a 600x400 hole gives 20.
            float padding = (sizePadding < this.holePadding ? this.holePadding : sizePadding) * this.paddingScale;
            float radiusX = this.cornerRadiusX >= 0 ? this.cornerRadiusX : padding;
            float radiusY = this.cornerRadiusY >= 0 ? this.cornerRadiusY : padding;
            float maxDimension = Math.max(hole.width(), hole.height());
            float minDimension = Math.min(hole.width(), hole.height());
            // 60 dp in whole pixels, for example 120 at density 2.
            float circleThresholdPx = (int) (Resources.getSystem().getDisplayMetrics().density * 60.0F);
            float screenMin = Math.min(this.screenWidth, this.screenHeight);
            // Small or nearly square targets get a circular hole.
            boolean isOval = maxDimension <= circleThresholdPx
                    || minDimension <= screenMin * 0.3F && minDimension > 0.0F && maxDimension / minDimension <= 1.2F;
            // Example at density 2 on a 1080-px-wide portrait window: a 100x110 hole is oval
            // because 110 ≤ 120. A 200x230 hole is oval because 200 ≤ 324 and 230/200 = 1.15. A
            // 400x100 bar gets a rounded rectangle.
            boolean shouldFill = !isOval;
            RectF targetRect;
            if (isOval) {
               // Radius is half the larger side times √2, so a square hole's corners touch the
               // circle; a 100 px side gives about 70.7 px before the inset.
               float radius = maxDimension * (float) Math.sqrt(2.0) / 2.0F;
               float centerX = hole.centerX();
               float centerY = hole.centerY();
               targetRect = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            } else {
               targetRect = new RectF(hole);
            }

            // A negative inset grows the shape by the corner radius on every side, and that radius
            // defaults to the padding.
            targetRect.inset(-radiusX, -radiusY);
            if (shouldFill) {
               bufferCanvas.drawRoundRect(targetRect, radiusX, radiusY, this.paint);
            } else {
               bufferCanvas.drawOval(targetRect, this.paint);
            }

            canvas.drawBitmap(buffer, 0.0F, 0.0F, null);
         }
      }
   }

   // Touches inside the slightly enlarged hole pass through to the views below.
   @Override
   public final boolean onTouchEvent(@NotNull final MotionEvent event) {
      final RectF hole = this.hole;
      RectF bounds = null;
      if (hole != null) {
         // Example: a 200x50 hole gets a 5 px vertical margin and, since 200 is not below 60, no
         // horizontal margin. A 50x50 hole gets 5 px on all sides.
         float verticalMargin = hole.height() * 0.1F;
         float xMargin;
         if (hole.width() < 2.0F * verticalMargin + hole.height()) {
            xMargin = hole.width() * 0.1F;
         } else {
            xMargin = 0.0F;
         }

         bounds = new RectF(hole.left - xMargin, hole.top - verticalMargin, hole.right + xMargin, hole.bottom + verticalMargin);
      }

      // The test uses raw screen coordinates, so it only lines up when the hole is in screen
      // coordinates. Returning false passes the touch to views below.
      return bounds != null && bounds.contains(event.getRawX(), event.getRawY()) ? false : super.onTouchEvent(event);
   }

   public HighlightScrimView(@NotNull final Context context, int screenWidth, int screenHeight) {
      super(context);

      this.paint = new Paint();
      this.paint.setColor(Color.TRANSPARENT);
      this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
      this.paint.setAntiAlias(true);

      final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
      this.holePadding = (int) (8.0F * displayMetrics.density);

      this.scrimColor = Color.argb(200, 0, 0, 0);
      this.scrimAlpha = 1.0F;
      this.paddingScale = 1.0F;
      this.cornerRadiusX = -1;
      this.cornerRadiusY = -1;
      this.setWillNotDraw(false);
      this.setLayerType(LAYER_TYPE_SOFTWARE, null);

      final Point size = PopupRoots.getWindowSize();
      this.screenWidth = size.x;
      this.screenHeight = size.y;

      // The buffer starts at window size and is resized by onSizeChanged once the view gets its
      // real size.
      this.resizeBuffer(screenWidth,  screenHeight);

   }

}
