/*
 * Forwards every edit of the search field to the view's onQueryChanged as a plain string, unless
 * the view's suppressTextCallback is set. The other two TextWatcher hooks do nothing.
 */
package app.menu;

import android.text.Editable;
import android.text.TextWatcher;

public final class SearchTextWatcher implements TextWatcher {
    public final SearchMenuView searchView;

    public SearchTextWatcher(SearchMenuView view) {
        this.searchView = view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No-op
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // No-op
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (searchView.suppressTextCallback) return;
        // A null Editable is passed on as an empty query.
        String query = s != null ? s.toString() : "";
        searchView.onQueryChanged.invoke(query);
    }
}
