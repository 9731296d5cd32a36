/*
 * Builds the full-screen search page of the menu: a header with a back button and title, a rounded
 * input box, and a results list driven by a MenuAdapter. Typing reaches onQueryChanged through
 * SearchTextWatcher, and the clear button sends an empty query. Picking a result hides the
 * keyboard and then calls onResultPicked, and back hides the keyboard and then calls onBack. On
 * attach the view requests insets and posts focusInput to focus the field and show the keyboard.
 * On detach it drops that pending post and hides the keyboard.
 */
package app.menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.synotor.sdk.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.model3.MenuBranding;
import app.model3.ResultItem;
import app.util2.LocaleResources;

public final class SearchMenuView extends LinearLayout {
    public final MenuTheme theme;
    public final Function1<String, Unit> onQueryChanged;
    public final Function0<Unit> onBack;
    public final Function1<ResultItem, Unit> onResultPicked;
    public final Runnable focusInput;

    public final LinearLayout headerView;
    public final ImageView backButton;
    public final EditText searchInput;
    public final ImageView clearButton;
    public final RecyclerView resultsList;
    public final FrameLayout emptySlot;

    public final MenuAdapter resultsAdapter;
    public EmptyStateView emptyState;

    /**
     * While true, SearchTextWatcher drops text changes instead of passing them to onQueryChanged.
     */
    public boolean suppressTextCallback;

    public SearchMenuView(
            Context context,
            MenuTheme theme,
            Function1<String, Unit> onQueryChanged,
            Function0<Unit> onBack,
            Function1<ResultItem, Unit> onResultPicked
    ) {
        super(context);
        this.theme = theme;
        this.onQueryChanged = onQueryChanged;
        this.onBack = onBack;
        this.onResultPicked = onResultPicked;

        // Group toggles are ignored here with a no-op, so only item picks lead anywhere, through
        // onResultSelected.
        this.resultsAdapter = new MenuAdapter(
                theme,
                new Function1<Integer, Unit>() {
                    public Unit invoke(Integer it) { return Unit.INSTANCE; }
                },
                new Function1<ResultItem, Unit>() {
                    public Unit invoke(ResultItem item) {
                        onResultSelected(item);
                        return Unit.INSTANCE;
                    }
                }
        );

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(theme.backgroundColor);

        LayoutInflater.from(context).inflate(R.layout.view_wm_menu_search, this, true);
        headerView = (LinearLayout) findViewById(R.id.wm_search_header);
        backButton = (ImageView) findViewById(R.id.wm_search_back);
        TextView titleView = findViewById(R.id.wm_search_title);
        LinearLayout inputBox = (LinearLayout) findViewById(R.id.wm_search_input_box);
        ImageView searchIcon = findViewById(R.id.wm_search_icon);
        searchInput = (EditText) findViewById(R.id.wm_search_input);
        clearButton = (ImageView) findViewById(R.id.wm_search_clear);
        resultsList = (RecyclerView) findViewById(R.id.wm_search_results);
        emptySlot = (FrameLayout) findViewById(R.id.wm_search_empty_slot);

        final float density = getResources().getDisplayMetrics().density;
        final int secondaryTextColor = theme.hintColor;
        backButton.setImageResource(R.drawable.ic_wm_arrow_back);
        ImageViewCompat.setImageTintList(backButton, ColorStateList.valueOf(theme.textMainColor));

        titleView.setText(LocaleResources.getLocalizedResources(getContext()).getString(R.string.wm_menu_search_title));
        titleView.setTextColor(theme.textMainColor);
        searchInput.setHint(LocaleResources.getLocalizedResources(getContext()).getString(R.string.wm_menu_search_hint));
        searchIcon.setImageResource(R.drawable.ic_search);
        ImageViewCompat.setImageTintList(searchIcon, ColorStateList.valueOf(theme.hintColor));
        clearButton.setImageResource(R.drawable.ic_wm_close);
        ImageViewCompat.setImageTintList(clearButton, ColorStateList.valueOf(theme.textMainColor));
        searchInput.setTextColor(theme.textMainColor);
        searchInput.setHintTextColor(secondaryTextColor);

        // Set font to Proxima Nova Regular
        Typeface proximaNova = ResourcesCompat.getFont(getContext(), R.font.proximanova_regular);
        titleView.setTypeface(proximaNova, Typeface.BOLD);
        searchInput.setTypeface(proximaNova, Typeface.NORMAL);

        final int strokeColor = theme.primaryColor;
        // The stroke is 1dp converted to whole pixels by truncation; at density 2.75 that is 2px.
        final int strokeWidthPx = (int) (1.0f * density);
        final MenuBranding branding = theme.branding;
        // Only the "advanced" styling option, matched ignoring case, gets 8dp corners. Null
        // branding or any other option gets 24dp, so at density 3 the box has 24px or 72px
        // corners.
        final float cornerRadiusDp = (branding != null && "advanced".equalsIgnoreCase(branding.getStylingOption())) ? 8f : 24f;
        final float cornerRadiusPx = cornerRadiusDp * density;

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(cornerRadiusPx);
        bg.setColor(theme.cardColor);
        bg.setStroke(strokeWidthPx, strokeColor);
        inputBox.setBackground(bg);

        // Tint the text cursor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable cursorDrawable = searchInput.getTextCursorDrawable();
            if (cursorDrawable != null) {
                cursorDrawable = cursorDrawable.mutate();
                if (cursorDrawable != null) {
                    cursorDrawable.setTint(theme.primaryColor);
                    searchInput.setTextCursorDrawable(cursorDrawable);
                }
            }
        }

        resultsList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsList.setAdapter(resultsAdapter);
        // With no item animator, swapping results redraws rows without change animations.
        resultsList.setItemAnimator(null);

        // Both run after every view lookup above, since they attach listeners to the views just
        // found.
        bindListeners();
        applyWindowInsets();

        // Kept as one Runnable instance so removeCallbacks in onDetachedFromWindow can cancel the
        // exact object that post queued.
        this.focusInput = () -> focusSearchInput(context);
    }

    public void bindListeners() {
        backButton.setOnClickListener(v -> onBackClicked());
        clearButton.setOnClickListener(v -> onClearClicked());
        searchInput.addTextChangedListener(new SearchTextWatcher(this));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for a fresh inset pass so the header listener from applyWindowInsets runs once the
        // view is attached.
        ViewCompat.requestApplyInsets(this);
        post(focusInput);
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling first means a detach before the posted focus runs does not request focus and
        // the keyboard for a view that is gone.
        removeCallbacks(focusInput);
        InputMethodManager imm = ContextCompat.getSystemService(getContext(), InputMethodManager.class);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
        super.onDetachedFromWindow();
    }

    public void applyWindowInsets() {
        // The layout's own top padding is read once, before any insets arrive. Each inset pass
        // then sets status bar height plus this base rather than stacking onto padding already
        // added: with an 8px base and a 72px status bar, every pass gives 80px.
        final int extraHeaderPadding = headerView.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(headerView, (v, insets) -> {
            final WindowInsetsCompat safeInsets = insets;
            int top = safeInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            v.setPaddingRelative(
                    v.getPaddingStart(),
                    top + extraHeaderPadding,
                    v.getPaddingEnd(),
                    v.getPaddingBottom()
            );
            // The insets are returned unchanged rather than consumed.
            return insets;
        });
    }

    private void focusSearchInput(Context context) {
        searchInput.requestFocus();
        InputMethodManager imm = ContextCompat.getSystemService(context, InputMethodManager.class);
        if (imm != null) {
            // The field is focused first so the keyboard opens for it; SHOW_IMPLICIT marks the
            // request as implicit rather than forced.
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void onClearClicked() {
        // Only reports an empty query; this method itself does not clear the text in searchInput.
        onQueryChanged.invoke("");
    }

    private Unit onResultSelected(ResultItem item) {
        // The keyboard is hidden, using the input's window token, before onResultPicked runs;
        // onBackClicked follows the same order.
        InputMethodManager imm = ContextCompat.getSystemService(getContext(), InputMethodManager.class);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
        onResultPicked.invoke(item);
        return Unit.INSTANCE;
    }

    private void onBackClicked() {
        InputMethodManager imm = ContextCompat.getSystemService(getContext(), InputMethodManager.class);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
        onBack.invoke();
    }
}
