/*
 * Immutable bundle for one scroll sweep: the host View, a Compose SemanticsNode, a list key, a
 * SweepState, a start time, current and maximum scroll values, the axis flag, and a callback that
 * takes two Floats and returns a Boolean.
 */
package app.compose.tracking;

import android.view.View;

import androidx.compose.ui.semantics.SemanticsNode;

import kotlin.jvm.functions.Function2;

public final class SweepRequest {
    public final View view;
    public final SemanticsNode node;
    public final String listKey;
    /**
     * The reference is final, but the SweepState's own fields can still change while this request
     * stays the same.
     */
    public final SweepState state;
    public final long startTime;
    public final float scrollValue;
    public final float maxScrollValue;
    public final boolean vertical;
    public final Function2<Float, Float, Boolean> scrollByAction;

    public SweepRequest(View view, SemanticsNode node, String listKey, SweepState state, long startTime, float scrollValue, float maxScrollValue, boolean vertical, Function2<Float, Float, Boolean> scrollByAction) {
        this.view = view;
        this.node = node;
        this.listKey = listKey;
        this.state = state;
        this.startTime = startTime;
        this.scrollValue = scrollValue;
        this.maxScrollValue = maxScrollValue;
        this.vertical = vertical;
        this.scrollByAction = scrollByAction;
    }
}
