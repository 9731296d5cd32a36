/*
 * Plays a GIF by copying frames decoded by GifDecoder on a background thread and handing them to
 * the main thread to draw. The constructor renders the first frame at once. start() launches a
 * thread running animateLoop, which advances the decoder's frame index, copies each frame through
 * renderFrame into one of two reusable bitmaps, posts it to publishFrame on the main looper and
 * sleeps for that frame's delay. stop() clears running and interrupts the thread. Decoder access
 * inside the loop is synchronised on the drawable.
 */
package gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.ranges.RangesKt;

public final class GifDrawable extends Drawable implements Animatable {
  public final GifDecoder source;
  public final Paint bitmapPaint;
  /**
   * SRC mode replaces the target's pixels, transparency included, instead of blending the new
   * frame over the previous one.
   */
  public final Paint clearPaint;
  public final Handler mainHandler;
  /**
   * compareAndSet on this flag lets only one start() launch a thread while the animation is
   * running.
   */
  public final AtomicBoolean running;
  /**
   * Weak references let callers be collected; dead entries are pruned in publishFrame.
   */
  public final CopyOnWriteArrayList<WeakReference<Callback>> callbacks;
  /**
   * Written on the main thread and read by the animation thread in renderFrame, so it is volatile.
   */
  public volatile Bitmap currentFrame;
  public volatile Thread animationThread;
  /**
   * Two buffers let one frame stay on screen while the next is copied into the other.
   */
  public Bitmap bufferA;
  public Bitmap bufferB;

  public GifDrawable(GifDecoder source) {
    this.source = source;
    this.bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    Paint clearPaint = new Paint();
    PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    clearPaint.setXfermode(xfermode);
    this.clearPaint = clearPaint;
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.running = new AtomicBoolean(false);
    this.callbacks = new CopyOnWriteArrayList();
    // With zero frames nothing is rendered, currentFrame stays null and draw does nothing.
    int frameCount = source.frameCount;
    if (frameCount > 0) {
      if (frameCount > 0) {
        source.currentFrameIndex = (source.currentFrameIndex + 1) % frameCount;
      }
      // Show the first frame right away, then rewind so the animation starts from it.
      this.currentFrame = renderFrame(source.getNextFrame());
      source.currentFrameIndex = -1;
    }
  }

  @Override
  public void draw(Canvas canvas) {
    Bitmap bitmap = this.currentFrame;
    if (bitmap == null) return;
    // A null source rectangle draws the whole bitmap, scaled to the drawable's bounds.
    canvas.drawBitmap(bitmap, null, getBounds(), this.bitmapPaint);
  }

  @Override
  public void setAlpha(int alpha) {
    this.bitmapPaint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    this.bitmapPaint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    // Reported as translucent because frames can contain transparent pixels.
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public int getIntrinsicWidth() {
    return this.source.width;
  }

  @Override
  public int getIntrinsicHeight() {
    return this.source.height;
  }

  @Override
  public boolean isRunning() {
    return this.running.get();
  }

  @Override
  public void start() {
    // GIFs with one frame or none never start a thread, and a call while already running does
    // nothing.
    if (this.source.frameCount <= 1 || !this.running.compareAndSet(false, true)) return;
    Thread thread = new Thread(() -> {
      runAnimation(this);
    }, "wm-gif");
    this.animationThread = thread;
    thread.start();
  }

  @Override
  public void stop() {
    // Clearing animationThread makes the old loop fail its ownership check; the interrupt wakes it
    // from sleep and it exits through the InterruptedException handler.
    this.running.set(false);
    Thread thread = this.animationThread;
    if (thread != null) {
      thread.interrupt();
    }
    this.animationThread = null;
  }

  public static final void runAnimation(GifDrawable drawable) {
    drawable.animateLoop();
  }

  // Runs on the animation thread; a loop count of 0 repeats until stopped.
  public final void animateLoop() {
    GifDecoder decoder = this.source;
    int frameCount = decoder.frameCount;
    int loopCount = decoder.loopCount;
    synchronized (this) {
      // Starting from -1 makes the first advance land on index 0, since (-1 + 1) % n is 0.
      decoder.currentFrameIndex = -1;
    }
    int loopsCompleted = 0;
    try {
      while (true) {
        for (int i = 0; i < frameCount; i++) {
          Bitmap frame;
          synchronized (this) {
            // The check runs under the lock, so a thread replaced by a later start() returns
            // before touching the decoder.
            if (!this.running.get() || this.animationThread != Thread.currentThread()) {
              return;
            }
            GifDecoder frameSource = this.source;
            int count = frameSource.frameCount;
            if (count > 0) {
              frameSource.currentFrameIndex = (frameSource.currentFrameIndex + 1) % count;
            }
            frame = renderFrame(frameSource.getNextFrame());
          }
          if (frame != null) {
            this.mainHandler.post(() -> publishFrame(this, frame));
          }
          GifDecoder timingSource = this.source;
          // The delay is read from the frame list at position i, with -1 for an out-of-range
          // index, then clamped to at least 0 and used in milliseconds; a delay of 100 sleeps
          // 100ms.
          int delay = i >= 0 && i < timingSource.frameCount ? timingSource.frames.get(i).delay : -1;
          Thread.sleep(RangesKt.coerceAtLeast(delay, 0));
        }
        if (loopCount != 0) {
          // For example, with a loopCount of 3 the loop returns after the third full pass.
          loopsCompleted++;
        }
        if (!this.running.get()) {
          return;
        }
        if (loopCount != 0 && loopsCompleted >= loopCount) return;
      }
    }
    catch (InterruptedException e) {
      return;
    }
    finally {
      // running is cleared when the current animation thread exits so start() can launch the animation again.
      if (this.animationThread == Thread.currentThread()) {
        this.running.set(false);
      }
    }
  }

  /**
   * Runs on the main thread through mainHandler. Removing entries while iterating works because a
   * CopyOnWriteArrayList iterator walks a snapshot.
   */
  public static final void publishFrame(GifDrawable drawable, Bitmap frame) {
    drawable.currentFrame = frame;
    drawable.invalidateSelf();
    Iterator iterator = drawable.callbacks.iterator();
    while (iterator.hasNext()) {
      WeakReference<Callback> weakRef = (WeakReference<Callback>) iterator.next();
      Callback callback = weakRef.get();
      if (callback == null) {
        drawable.callbacks.remove(weakRef);
        continue;
      }
      callback.invalidateDrawable(drawable);
    }
  }

  // Copies the decoded frame into one of two reusable buffers, never the one currently shown.
  public final Bitmap renderFrame(Bitmap sourceBitmap) {
    if (sourceBitmap == null || sourceBitmap.isRecycled()) {
      return null;
    }
    int width = sourceBitmap.getWidth();
    int height = sourceBitmap.getHeight();
    Bitmap currentDisplayed = this.currentFrame;
    Bitmap target = this.bufferA;
    // bufferA is reused if it exists, is not recycled, matches the size and is not on screen;
    // otherwise bufferB is tried under the same tests.
    if (target == null || target.isRecycled() || target.getWidth() != width || target.getHeight() != height || target == currentDisplayed) {
      Bitmap spare = this.bufferB;
      if (spare != null && !spare.isRecycled() && spare.getWidth() == width && spare.getHeight() == height && spare != currentDisplayed) {
        target = spare;
      } else {
        Bitmap created = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap replaces bufferB when bufferA exists and is not on screen, and
        // bufferA otherwise. With matching sizes the two buffers end up alternating, because the
        // one just published is always skipped.
        if (target != null && target != currentDisplayed) {
          this.bufferB = created;
        } else {
          this.bufferA = created;
        }
        target = created;
      }
    }
    Canvas canvas = new Canvas(target);
    // The frame is copied at the origin and overwrites the buffer's previous contents.
    canvas.drawBitmap(sourceBitmap, 0f, 0f, this.clearPaint);
    return target;
  }
}
