/*
 * Binds one expandable group card in a RecyclerView: a header with folder icon, title and
 * completed/total badge, plus a nested container that is filled recursively with leaf rows and
 * sub-groups. bindGroup sets up the header, rebuilds the children, then starts the container's
 * expand or collapse animation. Each nested sub-group gets its own header and animation, and these
 * are tracked so that cancelAnimations can stop all of them before the next bind. Header clicks
 * report an experience id through onGroupClick, while leaf rows report their ResultItem through
 * onChildClick.
 */
package app.menu;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.model3.Experience;
import app.model3.ResultItem;

import com.synotor.sdk.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class GroupViewHolder extends RecyclerView.ViewHolder {
    public final MenuTheme theme;
    public final Function1<? super Integer, Unit> onGroupClick;
    public final Function1<? super ResultItem, Unit> onChildClick;
    public final CardView card;
    public final View header;
    public final FrameLayout folderContainer;
    public final ImageView folderIcon;
    public final TextView title;
    public final TextView badge;
    public final ImageView arrow;
    public final ViewGroup childrenContainer;
    public final Typeface typeface;
    /**
     * This is the animator for the top-level children container from the last bind. It is null
     * when TreeItemViews returned none or after cancelAnimations.
     */
    public ValueAnimator animator;
    /**
     * Holds the animators of nested sub-groups created during the current bind; cancelAnimations
     * cancels and clears them.
     */
    public final ArrayList<ValueAnimator> runningAnimators = new ArrayList<>();

    public GroupViewHolder(View itemView, MenuTheme theme, Function1<? super Integer, Unit> onGroupClick, Function1<? super ResultItem, Unit> onChildClick) {
        super(itemView);
        this.theme = theme;
        this.onGroupClick = onGroupClick;
        this.onChildClick = onChildClick;

        this.card = itemView.findViewById(R.id.wm_group_card);
        this.header = itemView.findViewById(R.id.wm_group_header);
        this.folderContainer = itemView.findViewById(R.id.wm_group_folder_container);
        this.folderIcon = itemView.findViewById(R.id.wm_group_folder_icon);
        this.title = itemView.findViewById(R.id.wm_group_title);
        this.badge = itemView.findViewById(R.id.wm_group_badge);
        this.arrow = itemView.findViewById(R.id.wm_group_arrow);
        this.childrenContainer = itemView.findViewById(R.id.wm_group_children);
        // The font is loaded once per holder and reused for every nested sub-group title and leaf
        // row that this holder inflates.
        this.typeface = ResourcesCompat.getFont(itemView.getContext(), R.font.proximanova_regular);

        this.title.setTypeface(this.typeface, Typeface.BOLD);
        this.badge.setTypeface(this.typeface, Typeface.BOLD);

    }

    public final void bindGroup(@NonNull TaskGroup group, @NonNull Function1<? super Integer, Boolean> canChildOpen) {
        Experience experience = group.group.node;
        // bindHeader runs first because it cancels any animations left from a previous bind before
        // new ones are created below.
        bindHeader(experience.experienceId, experience.name, group.isExpanded);

        float density = this.badge.getResources().getDisplayMetrics().density;
        this.badge.setVisibility(View.VISIBLE);
        // The badge shows completed over total, so 3 of 5 gives "3/5".
        this.badge.setText(group.badgeCompleted + "/" + group.badgeTotal);
        this.badge.setTextColor(this.theme.primaryColor);
        this.badge.setBackground(DrawableUtils.createRoundedBackground(this.theme.surfaceColor, density * 20.0f));

        // The arrow image is updated to match the expanded state, but the arrow itself stays
        // hidden.
        this.arrow.setVisibility(View.GONE);
        this.arrow.setImageResource(group.isExpanded ? R.drawable.ic_wm_arrow_up : R.drawable.ic_wm_arrow_down);
        ImageViewCompat.setImageTintList(this.arrow, ColorStateList.valueOf(-10066330));

        // Top-level children start at indent 0 and always show badges. Sub-groups inside them
        // recurse back through addChildren.
        addChildren(this.childrenContainer, group.children, true, 0, canChildOpen);
        // canChildOpen is asked about this group's own experience id, and its answer goes to
        // animateExpand together with the expanded flag.
        this.animator = TreeItemViews.animateExpand(this.childrenContainer, group.isExpanded, canChildOpen.invoke(group.group.node.experienceId));
    }

    public final void cancelAnimations() {
        // Both the top-level and the nested animators are cancelled and dropped, so a recycled
        // holder does not keep animating views left from its previous group.
        if (this.animator != null) {
            this.animator.cancel();
        }
        this.animator = null;
        for (ValueAnimator valueAnimator : this.runningAnimators) {
            valueAnimator.cancel();
        }
        this.runningAnimators.clear();
    }

    public final void bindHeader(int groupId, String groupName, boolean isExpanded) {
        cancelAnimations();
        this.card.setCardBackgroundColor(this.theme.cardColor);
        this.title.setText(groupName);
        TreeItemViews.styleTitle(this.title, this.theme);
        TreeItemViews.bindFolderIcon(this.folderContainer, this.folderIcon, isExpanded, this.theme);
        // The lambda captures groupId, so each bind replaces the listener with one for the current
        // group.
        this.header.setOnClickListener(view -> onGroupClick.invoke(groupId));
    }

    /**
     * Rebuilds a container from scratch. Old child views are removed, then each Leaf is inflated
     * as a row and each SubGroup as a nested header, in list order; any other ChildItem kind is
     * skipped. Views are inflated against the container for layout params but attached only by
     * addView.
     */
    public final void addChildren(ViewGroup viewGroup, List<? extends ChildItem> children, boolean showBadge, int indentLevel, Function1<? super Integer, Boolean> canChildOpen) {
        viewGroup.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        float density = viewGroup.getResources().getDisplayMetrics().density;

        for (ChildItem child : children) {
            if (child instanceof Leaf) {
                View childView = inflater.inflate(R.layout.item_wm_menu_group_child, viewGroup, false);
                TreeItemViews.bindLeaf(childView, (Leaf) child, showBadge, indentLevel, this.theme, density, this.typeface, this.onChildClick);
                viewGroup.addView(childView);
            } else if (child instanceof SubGroup) {
                View subgroupView = inflater.inflate(R.layout.item_wm_menu_subgroup_header, viewGroup, false);
                // addSubgroup calls back into addChildren, so the nesting depth follows the data.
                addSubgroup(subgroupView, (SubGroup) child, showBadge, indentLevel, canChildOpen);
                viewGroup.addView(subgroupView);
            }
        }
    }

    public final void addSubgroup(View subgroupView, SubGroup subGroup, boolean showBadge, int depth, Function1<? super Integer, Boolean> canChildOpen) {
        float density = subgroupView.getResources().getDisplayMetrics().density;
        View header = subgroupView.findViewById(R.id.wm_subgroup_header);
        FrameLayout folderContainer = subgroupView.findViewById(R.id.wm_subgroup_folder_container);
        ImageView folderIcon = subgroupView.findViewById(R.id.wm_subgroup_folder_icon);
        TextView title = subgroupView.findViewById(R.id.wm_subgroup_title);
        TextView badge = subgroupView.findViewById(R.id.wm_subgroup_badge);
        ImageView arrow = subgroupView.findViewById(R.id.wm_subgroup_arrow);
        ViewGroup children = subgroupView.findViewById(R.id.wm_subgroup_children);

        // Start padding grows with depth as 16 + 24 + 24 × depth dp, so depth 0 gives 40dp and
        // depth 2 gives 88dp, then the value is multiplied by density and truncated to pixels.
        header.setPaddingRelative((int) ((((16.0f + ((24.0f * depth) + 24.0f)) * density))), header.getPaddingTop(), header.getPaddingEnd(), header.getPaddingBottom());

        title.setTypeface(this.typeface, Typeface.BOLD);
        title.setText(subGroup.group.node.name);
        TreeItemViews.styleTitle(title, this.theme);
        TreeItemViews.bindFolderIcon(folderContainer, folderIcon, subGroup.isExpanded, this.theme);

        // With badges off, the badge and the arrow are both hidden. With badges on, the arrow is
        // still hidden, but its image is updated.
        if (showBadge) {
            badge.setVisibility(View.VISIBLE);
            badge.setText(subGroup.badgeCompleted + "/" + subGroup.badgeTotal);
            badge.setTextColor(this.theme.primaryColor);
            badge.setBackground(DrawableUtils.createRoundedBackground(this.theme.surfaceColor, density * 20.0f));
            arrow.setVisibility(View.GONE);
            arrow.setImageResource(subGroup.isExpanded ? R.drawable.ic_wm_arrow_up : R.drawable.ic_wm_arrow_down);
            ImageViewCompat.setImageTintList(arrow, ColorStateList.valueOf(-10066330));
        } else {
            badge.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
        }

        // A sub-group's children are indented one level deeper than the sub-group itself.
        addChildren(children, subGroup.children, showBadge, depth + 1, canChildOpen);
        ValueAnimator subgroupAnimator = TreeItemViews.animateExpand(children, subGroup.isExpanded, canChildOpen.invoke(subGroup.group.node.experienceId));
        // Only non-null animators are kept, so cancelAnimations can stop them on the next bind.
        if (subgroupAnimator != null) {
            this.runningAnimators.add(subgroupAnimator);
        }

        // Sub-group clicks go through the same onGroupClick callback as top-level groups,
        // identified by the sub-group's own experience id.
        header.setOnClickListener(view -> onGroupClick.invoke(subGroup.group.node.experienceId));
    }
}
