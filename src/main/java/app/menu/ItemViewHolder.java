/*
 * A RecyclerView holder whose item view is a whole TaskTabPageView, kept in page so the adapter
 * can bind it without a lookup.
 */
package app.menu;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public final TaskTabPageView page;

    public ItemViewHolder(@NonNull TaskTabPageView taskTabPageView) {
        super(taskTabPageView);
        this.page = taskTabPageView;
    }
}
