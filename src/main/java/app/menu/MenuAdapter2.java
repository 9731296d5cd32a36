/*
 * Feeds a RecyclerView where each item is a full-size TaskTabPageView for one Section. The public
 * sections list and expandedIds set are read at bind time, and each page receives its section
 * together with the shared set. Item clicks and group toggles flow back out through the two
 * callbacks passed to every page at creation.
 */
package app.menu;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model3.ResultItem;
import app.model3.Section;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;

public final class MenuAdapter2 extends RecyclerView.Adapter<ItemViewHolder> {
    public final MenuTheme theme;
    public final Function1<ResultItem, kotlin.Unit> onItemClick;
    public final Function1<Integer, kotlin.Unit> onGroupToggle;
    public List<Section> sections = CollectionsKt.emptyList();
    /**
     * Holds the ids of expanded groups. The same set is passed to every page on bind.
     */
    public Set<Integer> expandedIds = SetsKt.emptySet();

    public MenuAdapter2(@NonNull MenuTheme theme, @NonNull Function1<ResultItem, kotlin.Unit> onItemClick, @NonNull Function1<Integer, kotlin.Unit> onGroupToggle) {
        this.theme = theme;
        this.onItemClick = onItemClick;
        this.onGroupToggle = onGroupToggle;
        // Stable ids are the positions themselves, so an item's id follows its index rather than
        // its Section.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return this.sections.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // The page does all the work of building its content from the section and the expanded
        // set.
        holder.page.bind(this.sections.get(position), this.expandedIds);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TaskTabPageView page = new TaskTabPageView(
                Objects.requireNonNull(parent.getContext()),
                this.theme,
                this.onItemClick,
                this.onGroupToggle
        );
        // Each page fills the parent in both directions.
        page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ItemViewHolder(page);
    }
}
