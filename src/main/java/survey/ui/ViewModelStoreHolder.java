/*
 * Provides one ViewModelStore that lives as long as this object, so every user of the holder
 * shares the view models kept in it.
 */
package survey.ui;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

public final class ViewModelStoreHolder implements ViewModelStoreOwner {
    public final ViewModelStore store = new ViewModelStore();

    public ViewModelStore getViewModelStore() {
        return this.store;
    }
}
