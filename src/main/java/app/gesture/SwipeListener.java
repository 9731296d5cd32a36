/*
 * Turns fling gestures on a view into a callback. The fling must start inside the view's on-screen
 * bounds, move at least the slop distance on one axis and match the expected direction. The
 * listener shares a SwipeState with its owner: onDown writes bounds and touchInside into it, and
 * onFling reads those values along with enabled, slop and direction.
 */
package app.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.condition.SwipeDirection;

import kotlin.jvm.functions.Function0;

public final class SwipeListener extends GestureDetector.SimpleOnGestureListener {
    public final View view;
    public final SwipeState state;
    public final Function0 onSwipe;

    public SwipeListener(View view, SwipeState state, Function0 callback) {
        this.view = view;
        this.state = state;
        this.onSwipe = callback;
    }

    @Override
    public final boolean onDown(@NonNull MotionEvent e) {
        // The bounds are global screen coordinates, so they are compared with the raw event
        // coordinates, not the view-local ones.
        this.view.getGlobalVisibleRect(this.state.bounds);
        this.state.touchInside = this.state.bounds.contains((int) e.getRawX(), (int) e.getRawY());
        return this.state.touchInside;
    }

    @Override
    public final boolean onFling(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
        // Without a start event no delta can be computed, so a null e1 rejects the fling.
        if (!this.state.enabled || !this.state.touchInside || e1 == null) {
            return false;
        }
        float deltaX = e2.getX() - e1.getX();
        float deltaY = e2.getY() - e1.getY();
        float absDeltaX = Math.abs(deltaX);
        float absDeltaY = Math.abs(deltaY);
        // With a slop of 24, a 30 px horizontal move passes, but a move of 20 px on both axes does
        // not.
        if (absDeltaX >= this.state.slop || absDeltaY >= this.state.slop) {
            SwipeDirection direction;
            if (absDeltaX > absDeltaY && deltaX > 0.0F) {
                direction = SwipeDirection.RIGHT;
            } else if (absDeltaX > absDeltaY && deltaX < 0.0F) {
                direction = SwipeDirection.LEFT;
            } else if (absDeltaY > absDeltaX && deltaY > 0.0F) {
                direction = SwipeDirection.DOWN;
            } else if (absDeltaY > absDeltaX && deltaY < 0.0F) {
                direction = SwipeDirection.UP;
            } else {
                // Reached when both axes moved equally, such as deltaX 40 and deltaY -40. Such a
                // fling only passes when the expected direction is also ANY.
                direction = SwipeDirection.ANY;
            }
            SwipeDirection expectedDirection = this.state.direction;
            // An expected direction of ANY accepts every detected direction; any other value must
            // match exactly.
            if (expectedDirection != SwipeDirection.ANY && expectedDirection != direction) {
                return false;
            }
            this.onSwipe.invoke();
            return true;
        }
        return false;
    }
}
