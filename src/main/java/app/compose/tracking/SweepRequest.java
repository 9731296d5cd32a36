package app.compose.tracking;

import android.view.View;

import androidx.compose.ui.semantics.SemanticsNode;

import kotlin.jvm.functions.Function2;

/**
 * Fixed bundle of arguments for one sweep. Only state is mutable, so the sweep's progress changes
 * there and not in the request.
 */
public final class SweepRequest {
    public final View view;
    public final SemanticsNode node;
    public final String listKey;
    public final SweepState state;
    public final long startTime;
    public final float scale;
    public final float offset;
    public final boolean reverse;
    public final Function2<Float, Float, Boolean> callback;

    public SweepRequest(View view, SemanticsNode node, String listKey, SweepState state, long startTime, float scale, float offset, boolean reverse, Function2<Float, Float, Boolean> callback) {
        this.view = view;
        this.node = node;
        this.listKey = listKey;
        this.state = state;
        this.startTime = startTime;
        this.scale = scale;
        this.offset = offset;
        this.reverse = reverse;
        this.callback = callback;
    }
}
