package app.callback;

import app.menu.MenuView2;
import app.menu.MenuViewModel;
import survey.ui.ViewModelStoreHolder;

import java.util.LinkedHashMap;

/**
 * Promotion-specific mutable state container.
 */
public abstract class PromotionState {

    // View model stores, keyed by experience id
    public static final LinkedHashMap<Integer, ViewModelStoreHolder> viewStores = new LinkedHashMap<>();

    // Promotion-scoped state
    public static volatile TooltipController tooltip;
    /**
     * Set by createMenuView and cleared by removeMenuView. hasMenu() reads it.
     */
    public static volatile MenuViewModel menuModel;
    public static volatile MenuView2 menuView;  // reused across activity transitions
}
