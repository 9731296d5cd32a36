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
    public final String label;
    public final SweepState state;
    public final long now;
    public final float axisPx;
    public final float depth;
    public final boolean perpOnly;
    public final Function2 onDone;

    public SweepRequest(View view, SemanticsNode node, String label, SweepState state, long now, float axisPx, float depth, boolean perpOnly, Function2 onDone) {
        this.view = view;
        this.node = node;
        this.label = label;
        this.state = state;
        this.now = now;
        this.axisPx = axisPx;
        this.depth = depth;
        this.perpOnly = perpOnly;
        this.onDone = onDone;
    }
}
