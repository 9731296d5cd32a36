/*
 * RecyclerView holder whose item view is a FrameLayout, kept in a typed field so callers reach it
 * without casting itemView.
 */
package app.carousel;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

public final class FrameViewHolder extends RecyclerView.ViewHolder {
    @NotNull
    public final FrameLayout frame;

    public FrameViewHolder(@NotNull FrameLayout frame) {
        super(frame);

        this.frame = frame;
    }
}
