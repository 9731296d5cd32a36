/*
 * Shows the options of a choice question in a RecyclerView, drawing every row as a checkbox when
 * checkboxMode is set and as a radio button otherwise. The public fields options, selectedValues
 * and selectedId are read at bind time. A row is checked when its option id is in selectedValues,
 * and its control is tinted with a primary color obtained through Koin. Clicks and toggles change
 * no state here. They pass selectedId, the option id and the mode to onSelect, which decides the
 * new selection.
 */
package survey.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.interaction.EventDispatcher;
import app.util2.HtmlColorUtils;

import com.synotor.common.di.WMKoinComponent;
import com.synotor.sdk.R;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function3;

import org.koin.core.Koin;
import org.koin.mp.KoinPlatformTools;

public final class OptionAdapter extends RecyclerView.Adapter implements WMKoinComponent {
    public final Function3 onSelect;
    public boolean checkboxMode;
    public List options;
    /**
     * Option ids to show as checked, matched against OptionUiModel.optionId.
     */
    public Set selectedValues;
    /**
     * Passed unchanged to onSelect on each click or toggle. Nothing else in this class reads it.
     */
    public long selectedId;
    /**
     * Resolves the EventDispatcher on first access and then reuses it for every row.
     */
    public final Lazy colorLazy;

    @Override
    public int getItemViewType(int position) {
        // Type 1 inflates the checkbox layout and type 2 the radio layout. All rows share one type
        // at any given time.
        return this.checkboxMode ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        parent.getClass();
        int layoutId = viewType == 1 ? R.layout.item_option_checkbox : R.layout.item_option_radio;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        view.getClass();
        return new CheckableViewHolder(view);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        CheckableViewHolder holder = (CheckableViewHolder) viewHolder;
        holder.getClass();
        // Detaches the listener so that a recycled row cannot report a change for the option it
        // showed before.
        holder.checkBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) null);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return this.options.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((CheckableViewHolder) holder, position);
    }

    public void onBindViewHolder(final CheckableViewHolder holder, int position) {
        holder.getClass();
        final OptionUiModel option = (OptionUiModel) this.options.get(position);
        final boolean contains = this.selectedValues.contains(option.optionId);
        holder.title.setText((CharSequence) HtmlColorUtils.htmlToText(option.title));
        // The listener is cleared before setChecked, so restoring the stored state does not call
        // onSelect for the option being bound.
        holder.checkBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) null);
        holder.checkBox.setChecked(contains);

        // 获取主色，解析失败时回退默认蓝色
        String primaryHex = ((EventDispatcher) colorLazy.getValue()).getPrimaryColor();
        int colorActive;
        Integer parsed = null;
        if (primaryHex != null) {
            // Color.parseColor throws on a malformed string. That exception is swallowed so that
            // the default color is used.
            try { parsed = Color.parseColor(primaryHex); }
            catch (Exception ignored) {}
        }
        colorActive = parsed != null ? parsed : Color.parseColor("#2F80FF");
        int colorInactive = Color.parseColor("#9CA3AF");
        // The empty state set matches every state, so it must come after state_checked, or checked
        // rows would also get the inactive grey.
        holder.checkBox.setButtonTintList(new ColorStateList(
            new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
            new int[]{colorActive, colorInactive}
        ));
        holder.itemView.setOnClickListener((v) -> onItemClick(this, option, v));
        // This listener is attached only after setChecked, so only later toggles reach onSelect.
        holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> onItemCheckChanged(this, option, button, isChecked));
    }

    @Override
    public Koin getKoin() {
        return WMKoinComponent.super.getKoin();
    }

    public static final void onItemClick(OptionAdapter adapter, OptionUiModel option, View view) {
        adapter.onSelect.invoke(adapter.selectedId, option.optionId, adapter.checkboxMode);
    }

    public static final void onItemCheckChanged(OptionAdapter adapter, OptionUiModel option, CompoundButton button, boolean isChecked) {
        adapter.onSelect.invoke(adapter.selectedId, option.optionId, adapter.checkboxMode);
    }

    /**
     * onSelect must be non-null. The adapter starts in checkbox mode, with no options and nothing
     * selected.
     */
    public OptionAdapter(Function3 onSelect) {
        super();
        onSelect.getClass();
        this.onSelect = onSelect;
        this.colorLazy = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), new ScopeLazy((WMKoinComponent)this));
        this.options = Collections.EMPTY_LIST;
        this.selectedValues = Collections.EMPTY_SET;
        this.checkboxMode = true;
    }
}
