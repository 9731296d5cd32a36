/*
 * Keeps the title and the checkable control of one option row. Both views are looked up by id
 * once, at construction, so each later bind reuses them.
 */
package survey.ui;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synotor.sdk.R;

public final class CheckableViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final CompoundButton checkBox;

    public CheckableViewHolder(View view) {
        super(view);
        checkBox = (CompoundButton) view.findViewById(R.id.selectableControl);
        title = (TextView) view.findViewById(R.id.title);
    }
}
