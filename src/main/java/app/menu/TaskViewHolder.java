/*
 * Holds the views of a task card: a checkbox frame with a check icon, a title, a description and
 * an external-link icon, along with the theme and the task click callback. The constructor only
 * finds the views and sets their fonts. It binds no data, and the public fields expose the views
 * and the callback to whatever code fills them.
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

public final class TaskViewHolder extends RecyclerView.ViewHolder {
    public final MenuTheme theme;
    /**
     * This callback receives a task's ResultItem. The holder stores it but attaches it to no view
     * itself.
     */
    public final Function1<? super ResultItem, Unit> onTaskClick;
    public final CardView card;
    public final View content;
    public final FrameLayout checkbox;
    public final ImageView checkIcon;
    public final TextView title;
    public final TextView description;
    public final ImageView externalLink;

    public TaskViewHolder(@NonNull View itemView, @NonNull MenuTheme theme, @NonNull Function1<? super ResultItem, Unit> onTaskClick) {
        super(itemView);
        this.theme = theme;
        this.onTaskClick = onTaskClick;
        this.card = itemView.findViewById(R.id.wm_task_card);
        this.content = itemView.findViewById(R.id.wm_task_content);
        this.checkbox = itemView.findViewById(R.id.wm_task_checkbox);
        this.checkIcon = itemView.findViewById(R.id.wm_task_check_icon);
        this.title = itemView.findViewById(R.id.wm_task_title);
        this.description = itemView.findViewById(R.id.wm_task_description);
        this.externalLink = itemView.findViewById(R.id.wm_task_external_link);

        // The same regular font serves both texts, with the title set bold and the description
        // normal.
        Typeface typeface = ResourcesCompat.getFont(itemView.getContext(), R.font.proximanova_regular);
        this.title.setTypeface(typeface, Typeface.BOLD);
        this.description.setTypeface(typeface, Typeface.NORMAL);
    }
}
