/*
 * Binds a flat row card that shows an item's display name, with a folder icon only when the entry
 * is marked as a folder. The constructor finds the views and sets the bold font once. bindRow then
 * applies theme colors, title styling and padding, and hands click wiring for the row's ResultItem
 * to TreeItemViews.
 */
package app.menu;

import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.synotor.sdk.R;

import app.model3.ResultItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class RowViewHolder extends RecyclerView.ViewHolder {
    public final MenuTheme theme;
    public final Function1<? super ResultItem, Unit> onRowClick;
    public final CardView card;
    public final View content;
    public final FrameLayout folderIconContainer;
    public final ImageView folderIcon;
    public final TextView title;

    public RowViewHolder(View itemView, MenuTheme theme, Function1<? super ResultItem, Unit> onRowClick) {
        super(itemView);
        this.theme = theme;
        this.onRowClick = onRowClick;
        this.card = itemView.findViewById(R.id.wm_row_card);
        this.content = itemView.findViewById(R.id.wm_row_content);
        this.folderIconContainer = itemView.findViewById(R.id.wm_row_folder_icon_container);
        this.folderIcon = itemView.findViewById(R.id.wm_row_folder_icon);
        this.title = itemView.findViewById(R.id.wm_row_title);

        // The font is set once at construction because it does not depend on the bound entry.
        Typeface typeface = ResourcesCompat.getFont(itemView.getContext(), R.font.proximanova_regular);
        this.title.setTypeface(typeface, Typeface.BOLD);
    }

    public final void bindRow(@NonNull ItemEntry entry) {
        this.card.setCardBackgroundColor(theme.cardColor);
        this.title.setText(entry.item.getDisplayName());
        TreeItemViews.styleTitle(this.title, this.theme);
        // Visibility is set on every bind, so a recycled holder that showed a folder icon hides it
        // for a non-folder entry.
        this.folderIconContainer.setVisibility(entry.isFolder ? View.VISIBLE : View.GONE);
        if (entry.isFolder) {
            // The folder icon is always bound in its collapsed state.
            TreeItemViews.bindFolderIcon(this.folderIconContainer, this.folderIcon, false, this.theme);
        }
        // Folder rows indent the title by 12dp, which is 36px at density 3. Non-folder rows reset
        // the indent to 0, so a recycled view does not keep an old indent.
        int leftPadding = entry.isFolder ? (int) (12 * this.title.getResources().getDisplayMetrics().density) : 0;
        this.title.setPaddingRelative(leftPadding, this.title.getPaddingTop(), this.title.getPaddingEnd(), this.title.getPaddingBottom());
        // The click target is the whole content view, not just the title.
        TreeItemViews.bindClick(this.content, entry.item, this.theme, this.onRowClick);
    }
}
