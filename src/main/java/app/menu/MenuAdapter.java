/*
 * Feeds a RecyclerView menu with four kinds of rows. getItemViewType maps each ListItem subtype to
 * a view type, and onCreateViewHolder maps that type to a holder layout, with types 2 and 3
 * sharing the group card holder. Group holders get selectHandler, which records the tapped index
 * in selectedIndex and forwards it to onGroupToggle. On a later bind, consumeHandler reports once
 * whether an index was the recorded one and clears it, and that answer feeds the group's expand
 * animation. Item actions from row and task holders go to onItemAction.
 */
package app.menu;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.synotor.sdk.R;

import java.util.List;
import java.util.Objects;

import app.model3.Experience;
import app.model3.FilterOptions;
import app.model3.ResultItem;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final MenuTheme theme;
    public final Function1<ResultItem, Unit> onItemAction;
    public final Function1<Integer, Unit> onGroupToggle;
    public final Function1<Integer, Unit> selectHandler;
    public final Function1<Integer,Boolean> consumeHandler;

    /**
     * Starts empty, so getItemCount is 0 until a caller assigns a list; the adapter itself never
     * reassigns it.
     */
    public List<ListItem> items = CollectionsKt.emptyList();
    /**
     * Index from the last select call that has not yet been consumed; null means no selection is
     * pending.
     */
    public Integer selectedIndex = null;

    public MenuAdapter(
            MenuTheme theme,
            Function1<Integer, Unit> onGroupToggle,
            Function1<ResultItem, Unit> onItemAction
    ) {
        this.theme = theme;
        this.onGroupToggle = onGroupToggle;
        this.onItemAction = onItemAction;

        // select(index) remembers which row was selected and forwards it
        this.selectHandler = index -> select(index);

        // consumeSelection(index) tells the caller whether the index was the pending selection, clearing it
        this.consumeHandler = index -> consumeSelection(index);
    }

    private Unit select(int index) {
        selectedIndex = index;
        onGroupToggle.invoke(index);
        return Unit.INSTANCE;
    }

    /**
     * A one-shot check. With selectedIndex 5, consumeSelection(5) returns true and clears it, so a
     * second consumeSelection(5) returns false. Any other index leaves the pending value in place.
     */
    private boolean consumeSelection(int index) {
        if (selectedIndex != null && selectedIndex == index) {
            selectedIndex = null;
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = items.get(position);
        if (item instanceof ItemEntry) return 0;
        if (item instanceof TaskItem) return 1;
        if (item instanceof GroupItem) return 2;
        if (item instanceof TaskGroup) return 3;
        // Any ListItem subtype outside these four makes both view typing and binding throw.
        throw new NoWhenBranchMatchedException();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = items.get(position);

        if (item instanceof ItemEntry) {
            ((RowViewHolder) holder).bindRow((ItemEntry) item);
            return;
        }

        if (item instanceof TaskItem) {
            TaskViewHolder vh = (TaskViewHolder) holder;
            ResultItem task = ((TaskItem) item).item;
            vh.card.setCardBackgroundColor(vh.theme.cardColor);
            TreeItemViews.applyCheckbox(vh.checkbox, vh.checkIcon, task.handled, vh.theme);
            vh.title.setText(task.getDisplayName());
            TreeItemViews.styleTitle(vh.title, vh.theme);
            TextView title = vh.title;
            // Completed tasks are struck through unless the theme's options turn it off
            int paintFlags;
            if (task.handled) {
                FilterOptions options = vh.theme.onboardingSettings;
                if (options == null || options.strikeOutCompleted) {
                    paintFlags = title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG;
                } else {
                    paintFlags = title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG;
                }
            } else {
                // The flag is cleared explicitly because a recycled holder may still carry
                // strike-through from a completed task it showed before.
                paintFlags = title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG;
            }
            title.setPaintFlags(paintFlags);
            TreeItemViews.bindDescription(vh.description, task, true, vh.theme);
            Experience link = task.owner;
            ImageView linkIcon = vh.externalLink;
            // Visibility is set on both branches for the same reason: a reused holder would
            // otherwise keep the icon from an earlier task that had an owner.
            if (link != null) {
                linkIcon.setVisibility(View.VISIBLE);
                int tint = vh.theme.primaryColor;
                linkIcon.setImageResource(R.drawable.ic_external_link);
                ImageViewCompat.setImageTintList(linkIcon, ColorStateList.valueOf(tint));
            } else {
                linkIcon.setVisibility(View.GONE);
            }
            TreeItemViews.bindClick(vh.content, task, vh.theme, vh.onTaskClick);
            return;
        }

        if (item instanceof GroupItem) {
            GroupViewHolder vh = (GroupViewHolder) holder;
            GroupItem gi = (GroupItem) item;

            vh.bindHeader(
                    gi.group.node.experienceId,
                    gi.group.node.name,
                    gi.isExpanded
            );
            // This row kind hides the card's badge and arrow. Its children go into
            // childrenContainer, with consumeHandler passed along.
            vh.badge.setVisibility(android.view.View.GONE);
            vh.arrow.setVisibility(android.view.View.GONE);
            vh.addChildren(vh.childrenContainer, gi.children, false, 0, consumeHandler);

            boolean expanded = gi.isExpanded;
            // expand is true only when this group's experienceId was the index last passed to
            // select and has not yet been consumed, and the call clears that pending index. Both
            // flags go to animateExpand, and the returned animator is kept on the holder so it can
            // be cancelled when the holder is recycled.
            boolean expand = consumeHandler.invoke(gi.group.node.experienceId);
            vh.animator = TreeItemViews.animateExpand(vh.childrenContainer, expanded, expand);
            return;
        }

        if (item instanceof TaskGroup) {
            GroupViewHolder vh = (GroupViewHolder) holder;
            TaskGroup group = (TaskGroup) item;
            vh.bindGroup(group, consumeHandler);
            return;
        }

        throw new NoWhenBranchMatchedException();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType 0 and 1 get their own layouts. Every other value, which getItemViewType
        // produces as 2 or 3, falls through to the group card.
        if (viewType == 0) {
            View v = inflater.inflate(R.layout.item_wm_menu_item_row, parent, false);
            return new RowViewHolder(Objects.requireNonNull(v), theme, onItemAction);
        }
        if (viewType == 1) {
            View v = inflater.inflate(R.layout.item_wm_menu_task_row, parent, false);
            return new TaskViewHolder(Objects.requireNonNull(v), theme, onItemAction);
        }
        View v = inflater.inflate(R.layout.item_wm_menu_group_card, parent, false);
        return new GroupViewHolder(Objects.requireNonNull(v), theme, selectHandler, onItemAction);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Group cards keep an animator from binding, so cancelAnimations is called here before the
        // holder is reused for another position.
        if (holder instanceof GroupViewHolder) {
            ((GroupViewHolder) holder).cancelAnimations();
        }
    }
}
