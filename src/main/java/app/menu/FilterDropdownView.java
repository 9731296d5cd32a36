/*
 * A pill-shaped dropdown header shows the label of the selected filter mode next to an up or down
 * arrow. Tapping it opens a popup that lists every FilterMode option, with the selected one tinted
 * in the primary color and checked. Picking an option stores it in `selected`, calls `onSelect`
 * with it and dismisses the popup. The popup's dismiss listener then calls `updateHeader(false)`.
 * The `popup` field is shared by `togglePopup`, the option click handlers and
 * `onDetachedFromWindow`, which dismisses any window still open.
 */
package app.menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;

import com.synotor.sdk.R;

import java.util.Iterator;
import java.util.NoSuchElementException;

import app.util2.LocaleResources;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FilterDropdownView extends LinearLayout {
    public final MenuTheme colors;
    public final TextView label;
    public final ImageView arrow;
    public final Function1 onSelect;
    /**
     * Null until the first toggle; afterwards it holds the most recently created window, and it is
     * cleared again on detach.
     */
    public PopupWindow popup;
    /**
     * Seeded by the caller and overwritten by an option click before `onSelect` runs; both the
     * header text and the popup's checkmark read it.
     */
    public FilterMode selected;

    public FilterDropdownView(Context context, MenuTheme colors, FilterMode selected, Function1<? super FilterMode, Unit> onSelect) {
        super(context);
        this.colors = colors;
        this.selected = selected;
        this.onSelect = onSelect;
        this.label = new TextView(context);
        this.arrow = new ImageView(context);
        float density = getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int textMainColor = colors.textMainColor;
        float radius = 8.0f * density;
        int cardColor = colors.cardColor;
        GradientDrawable background = new GradientDrawable();
        // The stroke is 1.5 dp, which is 3 px at density 2.0.
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(radius);
        background.setColor(cardColor);
        background.setStroke((int) (0.5f * 3 * density), textMainColor);
        setBackground(background);
        // At density 2.0 this gives 36 px of horizontal padding, and the vertical padding below
        // reuses the 8 dp corner radius, which is 16 px.
        int hPadding = (int) (18.0f * density);
        int vPadding = (int) radius;
        setPaddingRelative(hPadding, vPadding, hPadding, vPadding);

        TreeItemViews.forceLeftToRight(this.label);
        this.label.setTextSize(14.0f);
        this.label.setTextColor(colors.textMainColor);
        // The style argument 0 is Typeface.NORMAL.
        this.label.setTypeface(ResourcesCompat.getFont(context, R.font.proximanova_regular), 0);

        // Measure all option labels so the pill is wide enough
        // for the longest option regardless of which one is currently selected.
        // ceil() rounds up to avoid sub-pixel truncation so the text is never clipped.
        Iterator<FilterMode> iterator = FilterMode.options.iterator();
        // An empty option list throws here, so FilterMode.options must hold at least one entry
        // before any dropdown is built.
        if (!iterator.hasNext()) {
            throw new NoSuchElementException();
        }
        FilterMode first = iterator.next();
        float width = label.getPaint().measureText(getContext().getString(first.labelRes));
        while (iterator.hasNext()) {
            FilterMode option = iterator.next();
            float textWidth = label.getPaint().measureText(getContext().getString(option.labelRes));
            width = Math.max(width, textWidth);
        }
        // The widest label sets the minimum. For example, widths of 53.2 and 71.6 px give a
        // minimum width of 72 px.
        this.label.setMinWidth((int) (float) Math.ceil(width));
        addView(this.label, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        int arrowSize = (int) (20.0f * density);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowSize, arrowSize);
        arrowParams.setMarginStart((int) (6.0f * density));
        addView(this.arrow, arrowParams);

        setOnClickListener((android.view.View it) -> {
            togglePopup();
        });
        // The view starts collapsed, so the label shows `selected` and the arrow points down.
        updateHeader(false);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Dismiss the popup before this view is removed from the window.
        if (this.popup != null) {
            PopupWindow window = this.popup;
            if (window != null) {
                window.dismiss();
            }
        }
        // Clearing the field means the next toggle always builds a fresh window instead of reusing
        // one that was dismissed.
        this.popup = null;
        super.onDetachedFromWindow();
    }

    /**
     * Reads the label through the localized resources rather than the plain context. The arrow
     * drawable depends only on `expanded`, and both arrows get the same text color tint.
     */
    public final void updateHeader(boolean expanded) {
        TextView textView = this.label;
        Context context = getContext();
        String string = LocaleResources.getLocalizedResources(context).getString(this.selected.labelRes);
        textView.setText(string);
        ImageTinter.setTintedImage(this.arrow, expanded ? R.drawable.ic_wm_arrow_up : R.drawable.ic_wm_arrow_down, this.colors.textMainColor);
    }

    public final void togglePopup() {
        PopupWindow currentPopup = this.popup;
        // If the window is already showing, a tap only dismisses it. Its dismiss listener then
        // flips the arrow back down.
        if (currentPopup != null && currentPopup.isShowing()) {
            PopupWindow window = this.popup;
            if (window != null) {
                window.dismiss();
                return;
            }
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new container and new option rows are inflated on every opening, so each popup
        // reflects the current `selected`.
        LinearLayout container = (LinearLayout) inflater.inflate(R.layout.view_wm_menu_filter_popup, null);
        container.setBackground(DrawableUtils.createRoundedBackground(this.colors.backgroundColor, 16.0f * density));
        Typeface font = ResourcesCompat.getFont(getContext(), R.font.proximanova_regular);

        for (FilterMode option : FilterMode.options) {
            View optionView = inflater.inflate(R.layout.item_wm_menu_filter_option, container, false);
            TextView labelView = (TextView) optionView.findViewById(R.id.wm_filter_label);
            ImageView checkIcon = (ImageView) optionView.findViewById(R.id.wm_filter_check);
            // Enum constants are compared by identity. Exactly one row matches when `selected` is
            // one of the options.
            boolean isSelected = option == this.selected;
            TreeItemViews.forceLeftToRight(labelView);
            Context context = getContext();
            String string = LocaleResources.getLocalizedResources(context).getString(option.labelRes);
            labelView.setText(string);
            labelView.setTypeface(font, Typeface.NORMAL);
            labelView.setTextColor(isSelected ? this.colors.primaryColor : this.colors.textMainColor);
            checkIcon.setVisibility(isSelected ? android.view.View.VISIBLE : android.view.View.GONE);
            if (isSelected) {
                int checkColor = this.colors.primaryColor;
                checkIcon.setImageResource(R.drawable.ic_wm_check);
                ImageViewCompat.setImageTintList(checkIcon, ColorStateList.valueOf(checkColor));
            }
            // `selected` is set before the callback runs, so code reached from `onSelect` already
            // sees the new value. Dismissing afterwards triggers `updateHeader(false)`, which
            // shows the new label.
            optionView.setOnClickListener((android.view.View it) -> {
                this.selected = option;
                this.onSelect.invoke(option);
                PopupWindow popupWindow = this.popup;
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            });
            container.addView(optionView);
        }

        // The window is 200 dp wide (400 px at density 2.0), as tall as its rows, and focusable.
        // The rounded background and the elevation come from the container and the window rather
        // than a popup background drawable.
        PopupWindow newWindow = new PopupWindow(container, (int) (200.0f * density), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        newWindow.setElevation(8.0f * density);
        newWindow.setBackgroundDrawable(null);
        newWindow.setOutsideTouchable(true);
        newWindow.setOnDismissListener(() -> {
            updateHeader(false);
        });
        // The window is anchored below this view and stored before the header switches to the up
        // arrow.
        newWindow.showAsDropDown(this);
        this.popup = newWindow;
        updateHeader(true);
    }
}
