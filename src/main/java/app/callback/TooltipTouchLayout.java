/*
 * Lets taps fall through a tooltip dialog to the screen beneath it. Each touch goes to the
 * dialog's own children first. A down event that none of them handles is rebuilt as a short tap in
 * the coordinates of the controller's container and replayed there later. The container is read
 * from the controller at each touch, so once dismiss clears it nothing is forwarded.
 */
package app.callback;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import synotor.core.ErrorFormatter;
import app.logging.SdkLogger;

/**
 * FrameLayout that replays a down event it does not handle itself as a
 * tap on {@link TooltipController#container}, so the content underneath
 * the tooltip still receives it.
 */
public final class TooltipTouchLayout extends FrameLayout {

    public final TooltipController controller;

    public TooltipTouchLayout(Activity activity, TooltipController controller) {
        super(activity);
        this.controller = controller;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        if (!handled && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewGroup container = controller.container;
            // Nothing is forwarded to a container that is gone or detached.
            if (container == null || !container.isAttachedToWindow()) return false;

            try {
                int[] loc = new int[2];
                container.getLocationOnScreen(loc);
                // Screen coordinates become container-local: a raw x of 300 over a container whose
                // left edge is at 100 gives 200.
                float toX = ev.getRawX() - loc[0];
                float toY = ev.getRawY() - loc[1];
                long now = SystemClock.uptimeMillis();

                MotionEvent down = MotionEvent.obtain(now, now,
                        MotionEvent.ACTION_DOWN, toX, toY, 0);
                // A fresh down and an up 50 ms later make a complete tap; the real moves and up
                // are never forwarded.
                MotionEvent up = MotionEvent.obtain(now, now + 50,
                        MotionEvent.ACTION_UP, toX, toY, 0);

                // Posted so the replay runs after the current dispatch ends; both events are
                // recycled in finally, even if dispatch throws.
                container.post(() -> {
                    try {
                        container.dispatchTouchEvent(down);
                        container.dispatchTouchEvent(up);
                    } catch (Exception e) {
                        SdkLogger.error("tooltip dispatch to dialog failed: " + e.getMessage());
                    } finally {
                        down.recycle();
                        up.recycle();
                    }
                });
            } catch (Exception e) {
                SdkLogger.error(ErrorFormatter.formatMessage(e, new StringBuilder("tooltip dispatchTouchEvent failed: ")));
            }
        }
        return handled;
    }
}
