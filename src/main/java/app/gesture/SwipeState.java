/*
 * Holds one view's swipe settings and live touch state, and owns the GestureDetector whose
 * SwipeListener reads and writes these fields. Touch events have to be fed through onTouch for
 * swipes to be detected, and they are ignored while enabled is false.
 */
package app.gesture;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;

import app.condition.SwipeCondition;
import app.condition.SwipeDirection;

import kotlin.jvm.functions.Function0;

public final class SwipeState {
    public final SwipeDirection direction;
    public final int slop;
    public boolean enabled;
    public boolean touchInside;
    public final Rect bounds;
    public final GestureDetector detector;

    public SwipeState(SwipeCondition condition, View view, Function0 callback) {
        this.direction = condition.direction;
        int sensitivity = condition.sensitivity;
        // A sensitivity of zero or less falls back to the platform touch slop for the view's
        // context.
        this.slop = sensitivity <= 0 ? ViewConfiguration.get(view.getContext()).getScaledTouchSlop() : sensitivity;
        this.enabled = true;
        this.bounds = new Rect();
        this.detector = new GestureDetector(view.getContext(), new SwipeListener(view, this, callback));
    }

    public final void onTouch(@NonNull MotionEvent event) {
        if (this.enabled) {
            this.detector.onTouchEvent(event);
            // touchInside is cleared only after the detector has handled UP, where onFling runs.
            // This keeps an inside hit from carrying over to the next gesture; onDown sets it
            // again.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                this.touchInside = false;
            }
        }
    }
}
