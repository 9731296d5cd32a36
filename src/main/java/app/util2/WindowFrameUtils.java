/*
 * Computes the window's visible display frame for a view group, clipped to the size
 * PopupRoots.getScreenSize returns and kept below the activity's top inset. It walks the context
 * wrapper chain to find the hosting activity. It takes the top from the decor view's visible
 * frame, or from the system status_bar_height dimension when there is no decor view or the decor
 * top is negative. On any exception, the frame is returned with whatever adjustments were made so
 * far.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import app.logging.SdkLogger;

import kotlin.ranges.RangesKt;

public abstract class WindowFrameUtils {

    public static Rect getVisibleFrame(final ViewGroup viewGroup) {
        viewGroup.getClass();
        final Rect displayRect = new Rect();
        try {
            viewGroup.getWindowVisibleDisplayFrame(displayRect);

            Point screenSize = PopupRoots.getScreenSize();

            // Get decorView of activity - to avoid title bar (if exists)
            Activity activity = null;
            Context currContext = viewGroup.getContext();
            // Stops at the first Activity in the wrapper chain. A context that is not a wrapper
            // leaves activity null.
            while (currContext instanceof ContextWrapper) {
                if (currContext instanceof Activity) {
                    activity = (Activity) currContext;
                    break;
                }
                currContext = ((ContextWrapper) currContext).getBaseContext();
            }

            int activityDecorTop = 0;

            // A negative left edge is clamped to 0.
            displayRect.left = RangesKt.coerceAtLeast(displayRect.left, 0);
            int topValue = displayRect.top;

            if (activity != null) {
                View decorView = activity.getWindow().peekDecorView();
                if (decorView != null) {
                    Rect decorRect = new Rect();
                    decorView.getWindowVisibleDisplayFrame(decorRect);
                    activityDecorTop = decorRect.top;
                    if (activityDecorTop >= 0) {
                        // For example, a frame top of 0 with a decor top of 63 becomes 63, and a
                        // right edge of 1200 with a screen width of 1080 becomes 1080.
                        displayRect.top = RangesKt.coerceAtLeast(topValue, activityDecorTop);
                        displayRect.right = RangesKt.coerceAtMost(displayRect.right, screenSize.x);
                        displayRect.bottom = RangesKt.coerceAtMost(displayRect.bottom, screenSize.y);
                        return displayRect;
                    }
                }

                // Fallback: attempt to obtain status bar height manually.
                int statusBarId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                // An id of 0 means the dimension is absent, so the original top is kept, raised to
                // at least 0.
                if (statusBarId > 0) {
                    activityDecorTop = activity.getResources().getDimensionPixelSize(statusBarId);
                } else {
                    activityDecorTop = 0;
                }
            }

            // Without an activity, activityDecorTop stays 0, so this only lifts a negative top to
            // 0.
            displayRect.top = RangesKt.coerceAtLeast(topValue, activityDecorTop);

            displayRect.right = RangesKt.coerceAtMost(displayRect.right, screenSize.x);
            displayRect.bottom = RangesKt.coerceAtMost(displayRect.bottom, screenSize.y);

        } catch (final Exception e) {
            SdkLogger.error(e.getMessage());
        }
        return displayRect;
    }
}
