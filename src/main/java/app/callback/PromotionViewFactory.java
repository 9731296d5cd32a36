package app.callback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.lifecycle.ViewModelProvider;

import app.action3.ItemAction;
import app.action2.FindElementAction;
import app.flow.ActionType;
import app.flow.BaseUiElement;
import app.inspector.AppInspector;
import app.logging.SdkLogger;
import app.menu.MenuState;
import app.menu.MenuView2;
import app.menu.MenuViewModel;
import app.model3.Experience;
import app.model3.ResultItem;
import app.model3.ResultSet;
import app.overlay.AnimatedOverlayView;
import app.overlay.ConfirmOverlayView;
import app.overlay.PromotionOverlayView;
import app.overlay.SpotlightOverlayView;
import app.overlay.SurveyView;
import app.survey.SurveyConfig;
import app.comment.WMSurveyDto;
import app.comment.SurveySettings;
import survey.ui.StateHolder;
import survey.ui.SurveyViewModel;
import survey.ui.ViewModelFactory;
import survey.ui.ViewModelStoreHolder;
import app.util2.ActivityUtils;
import app.util2.DisplayUtils;
import app.util2.WindowFrameUtils;
import app.util2.PopupRoots;

import java.util.ArrayList;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * PromotionViewFactory
 * Creates promotion views and manages the menu view and its tooltip dialog.
 * Promotion-scoped state (menuView, menuModel, tooltip, viewStores)
 * is kept in PromotionState.
 */
public abstract class PromotionViewFactory {

    /**
     * Show the live promotion view using a Window-based tooltip dialog.
     *
     * A dialog that is still showing over the current content root is reused;
     * otherwise a new one is created. Falls back to attaching the view to the
     * content root when no tooltip can be created.
     */
    public static boolean showTooltip(Activity activity, View livePromotion) {
        // A tooltip is reused only while its dialog is showing and it was built over the content
        // group the activity has now. Otherwise it is dismissed and cleared, so a dialog from an
        // earlier activity never stays in state.
        TooltipController tooltip = PromotionState.tooltip;

        if (tooltip != null) {
            Dialog d = tooltip.dialog;
            if (d != null && d.isShowing() &&
                    tooltip.container == OverlayHelper.findContentGroup(activity)) {
                // Dialog is visible, container still owns the current content root.
                // Reuse — do not recreate.
                return true;
            }
            tooltip.dismiss();
            PromotionState.tooltip = null;
        }

        // Detach from any previous parent to avoid ViewGroup IllegalStateException.
        ViewParent p = livePromotion.getParent();
        // A view can have only one parent. Adding it to the new dialog layout while it still sits
        // in the content root or an old dialog would throw.
        if (p instanceof ViewGroup) {
            ((ViewGroup) p).removeView(livePromotion);
        }

        // Fresh show: create a new tooltip via the factory
        TooltipController newTooltip = OverlayHelper.createOverlay(activity, livePromotion, true, PromotionViewFactory::notifyDismissed);
        // When no dialog can be built, the view goes inline into the content root instead, tooltip
        // stays null, and the result is whatever attachMenuView returns.
        if (newTooltip == null) return attachMenuView(activity, livePromotion);
        // State is set before show() so later calls see this controller. show() catches its own
        // errors, so this path always returns true.
        PromotionState.tooltip = newTooltip;
        newTooltip.show();
        return true;
    }

    /**
     * Moves the existing menu view to the host that suits the current activity: a tooltip dialog
     * in full-screen mode, the content root otherwise. Does nothing without a menu view or current
     * activity, or while the view is exiting.
     */
    public static void reattachMenuView() {
        MenuView2 existing = PromotionState.menuView;
        if (existing == null) return;

        // The shared inspector is created lazily. The second read under the lock stops two threads
        // from each creating one.
        AppInspector inspector = AppInspector.instance;
        if (inspector == null) {
            synchronized (AppInspector.lock) {
                inspector = AppInspector.instance;
                if (inspector == null) {
                    inspector = new AppInspector();
                    AppInspector.instance = inspector;
                }
            }
        }
        Activity activity = inspector.findCurrentActivity();
        if (activity == null || existing.isExiting()) return;

        if (OverlayHelper.isFullScreen(activity)) {
            showTooltip(activity, existing);
        } else {
            attachMenuView(activity, existing);
        }
    }

    /**
     * Detaches the menu view, dismisses any tooltip and clears the
     * promotion state.
     */
    public static void removeMenuView() {
        // A failed detach is only logged. The tooltip and all three state fields are still cleared
        // afterwards, so hasMenu() reports false.
        View mv = PromotionState.menuView;
        if (mv == null) return;
        try {
            ViewParent parent = mv.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(mv);
        } catch (Exception e) {
            SdkLogger.error("%s: %s: %s", TAG, "Failed to remove menu view", e.getMessage());
        }
        TooltipController tc = PromotionState.tooltip;
        if (tc != null) tc.dismiss();
        PromotionState.tooltip = null;
        PromotionState.menuModel = null;
        PromotionState.menuView = null;
    }

    /**
     * Checks only the model, not whether a menu view is attached.
     */
    public static boolean hasMenu() {
        return PromotionState.menuModel != null;
    }

    /**
     * Pushes a copy of the current state with menuRevision one higher, so observers see a new
     * value on each call. The state must already hold a MenuState, because cur is read without a
     * null check.
     */
    public static void incrementCount() {
        MenuViewModel m = PromotionState.menuModel;
        if (m != null) {
            MenuState cur = (MenuState) m.state.getValue();
            m.state.setValue(cur.copy(cur.menu, cur.selectedTabIndex, cur.expandedGroupIds, cur.isSearching, cur.searchQuery, cur.searchResults, cur.menuRevision + 1, cur.isRefreshing));
        }
    }

    /**
     * Tears down the current menuView (or tooltip) and rebuilds it from
     * the current menuModel state, unless the existing view is still
     * attached to the expected parent.
     */
    public static void recreateMenuView() {
        MenuViewModel menuModel = PromotionState.menuModel;
        if (menuModel == null) return;

        AppInspector inspector = AppInspector.instance;
        if (inspector == null) {
            synchronized (AppInspector.lock) {
                inspector = AppInspector.instance;
                if (inspector == null) {
                    inspector = new AppInspector();
                    AppInspector.instance = inspector;
                }
            }
        }
        Activity activity = inspector.findCurrentActivity();
        if (activity == null) return;

        View rootView = PopupRoots.getActivityRootView(activity);
        if (rootView == null) return;
        boolean isFull = OverlayHelper.isFullScreen(activity);

        // Skip if the existing view is still alive AND attached to the
        // intended parent.
        View existing = PromotionState.menuView;
        // Only MenuView2 carries isExiting. A view that is exiting is left alone rather than
        // rebuilt.
        MenuView2 mv = existing instanceof MenuView2 ? (MenuView2) existing : null;
        if (mv != null && mv.isExiting()) return;
        // An attached view is kept when its host matches the mode: inside a tooltip in full
        // screen, otherwise directly inside the content root. A mismatch, such as leaving full
        // screen while the tooltip is still up, forces a rebuild.
        if (existing != null && existing.isAttachedToWindow()) {
            boolean wrongParent = isFull
                    ? (PromotionState.tooltip == null)
                    : (existing.getParent() != PopupRoots.findContentRoot(rootView));
            if (!wrongParent) return;
        }

        // Tear down the stale view from wherever it thinks it's parented.
        TooltipController tooltip = PromotionState.tooltip;
        // Any tooltip is dropped even when the view lives in the content root, so no dialog
        // outlives the view it held.
        if (tooltip != null) {
            tooltip.dismiss();
        }
        PromotionState.tooltip = null;

        try {
            ViewParent parent = existing != null ? existing.getParent() : null;
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(existing);
            }
        } catch (Exception e) {
            SdkLogger.error("%s: %s: %s", TAG, "Failed to detach stale menu view", e.getMessage());
        }

        // Rebuilt from the same menuModel, so menu state carries over and only the view is new.
        MenuView2 view = new MenuView2(
                Objects.requireNonNull(rootView.getContext()),
                menuModel,
                true
        );
        // MATCH_PARENT so the view fills either the content root or the dialog layout.
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Stored before attaching, so the new view is the current one even if attaching fails and
        // is only logged.
        PromotionState.menuView = view;

        boolean attached = OverlayHelper.isFullScreen(activity)
                ? showTooltip(activity, view)
                : attachMenuView(activity, view);
        if (!attached) {
            SdkLogger.error("%s: %s: %s", TAG, "Failed to reattach menu view", null);
        }
    }

    /**
     * Attach or reattach the menu view to the activity's content root.
     */
    public static boolean attachMenuView(Activity activity, View view) {
        View rootView = PopupRoots.getActivityRootView(activity);
        if (rootView == null) return false;

        ViewGroup container = PopupRoots.findContentRoot(rootView);
        if (container == null) return false;

        // Leave the tooltip dialog, if one is showing
        TooltipController tt = PromotionState.tooltip;
        // Leaving tooltip mode. The view is taken out of the dialog layout before the dialog is
        // dismissed, which frees it to be added to the content root.
        if (tt != null) {
            ViewParent p = view.getParent();
            if (p instanceof ViewGroup) ((ViewGroup) p).removeView(view);
            tt.dismiss();
            PromotionState.tooltip = null;
        }

        // Already in the right container
        if (view.getParent() == container) return true;

        // addView throws if the view still has a parent, so the view is detached first. Any
        // failure is logged and reported as false.
        try {
            // Detach from old parent
            ViewParent p = view.getParent();
            if (p instanceof ViewGroup) ((ViewGroup) p).removeView(view);
            container.addView(view);
            return true;
        } catch (Exception e) {
            SdkLogger.error("%s: %s: %s", TAG, "Failed to attach menu view", e.getMessage());
            return false;
        }
    }

    /**
     * Passed to createOverlay as its dismissal callback. Forwards to the model's onBack, which
     * createMenuView sets to report the close action. Returns Unit to satisfy the Kotlin function
     * type.
     */
    public static Unit notifyDismissed() {
        MenuViewModel model = PromotionState.menuModel;
        if (model != null) {
            Function0 onBack = model.onBack;
            if (onBack != null) {
                onBack.invoke();
            }
        }
        return Unit.INSTANCE;
    }

    // ════════════════════ PROMOTION VIEW CREATION ════════════════════

    private static final String TAG = "WMPromotionViewFactory";

    /**
     * Creates a promotion view for the given experience model.
     * Returns null if the action type is not supported.
     * @param skipOverlay when true, the layout ignores any overlay that is showing.
     */
    public static AnimatedOverlayView createPromotionView(Experience experience, PromotionCallback callback, OverlayListener listener, boolean skipOverlay) {
        // Any exception while resolving roots or building the view is logged and yields null, the
        // same as an unsupported kind.
        try {
            Activity activity = ActivityUtils.getCurrentActivity();
            if (activity == null) return null;

            View activityRoot;
            // Kind 2 always measures against the activity's own root. Other kinds use the
            // frontmost root, which may belong to a popup.
            if (experience.getKind() == 2) {
                activityRoot = PopupRoots.getActivityRootView(activity);
            } else {
                activityRoot = PopupRoots.findFrontmostRoot(activity, true);
            }
            // The root's context is preferred so the view is built with the context of the window
            // it will appear in. The activity is the fallback.
            Context context = activity;
            if (activityRoot != null) {
                Context rootCtx = activityRoot.getContext();
                if (rootCtx != null) context = rootCtx;
            }

            boolean isInActivity = ActivityUtils.isActionBarActivity(activity);
            boolean isOverlayVisible = !skipOverlay && PopupRoots.isOverlayShowing();

            // Action-bar activities anchor to the root itself; others to the
            // content view when there is one.
            ViewGroup container;
            if (isInActivity) {
                container = activityRoot != null ? (ViewGroup) activityRoot : null;
            } else {
                container = activityRoot != null
                        ? (ViewGroup) activityRoot.findViewById(android.R.id.content)
                        : null;
                // With no content view, the root itself is used.
                if (container == null && activityRoot != null) {
                    container = (ViewGroup) activityRoot;
                }
            }

            // Kind 4 ignores these params and always fills its parent.
            RelativeLayout.LayoutParams params = buildLayoutParams(activity, container, isInActivity, isOverlayVisible);
            return createViewForType(experience, context, params, callback, listener);

        } catch (Exception e) {
            SdkLogger.error("%s: %s: %s", TAG, "failed to create promotion view", e);
        }
        return null;
    }

    /**
     * Example: usable size 1080x2200, status bar 60 in an action-bar activity, side insets 0 and
     * 126. A non-FrameLayout container gets width 954, height 2200, top margin 60. A FrameLayout
     * gets 1080x2260.
     */
    public static RelativeLayout.LayoutParams buildLayoutParams(Activity activity, ViewGroup container,
                                                                 boolean isInActivity, boolean isOverlayVisible) {
        ArrayList<View> roots = PopupRoots.getAllRootViews();
        Point size = PopupRoots.getUsableSize(container);
        // The status-bar offset applies only to action-bar activities, and the later steps may
        // replace it.
        int topMargin = isInActivity ? PopupRoots.getStatusBarHeight(activity) : 0;

        if (!isOverlayVisible && roots.size() > 1 && container != null) {
            // Several roots and this one is not the activity's own: size to
            // its visible frame.
            if (!(container.getContext() instanceof Activity)) {
                // For a root that does not belong to the activity, the visible frame's size and
                // top replace the usable size and status-bar offset.
                Rect frame = WindowFrameUtils.getVisibleFrame(container);
                size.x = frame.width();
                size.y = frame.height();
                topMargin = frame.top;
            }
        }
        // A visible overlay overrides the frame sizing above: no top offset, and the container's
        // current size, which is 0x0 before its first layout.
        if (isOverlayVisible) {
            topMargin = 0;
            if (container != null) {
                size.x = container.getWidth();
                size.y = container.getHeight();
            }
        }

        // FrameLayout parents get the full size and no side margins.
        if (container instanceof FrameLayout) {
            // No margin is set here, so the top offset is added to the height instead.
            return new RelativeLayout.LayoutParams(size.x, size.y + topMargin);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.x, size.y);
        int leftX = DisplayUtils.getNavBarSizeIfRotation270(activity);
        int rightX = DisplayUtils.getNavBarSizeIfRotation90(activity);
        // Width shrinks by both side insets, and the margins place the view between them.
        params.width -= leftX + rightX;
        params.topMargin = topMargin;
        params.leftMargin = leftX;
        params.rightMargin = rightX;
        return params;
    }

    public static AnimatedOverlayView createViewForType(Experience experience, Context context,
                                                        RelativeLayout.LayoutParams params,
                                                        PromotionCallback callback, OverlayListener listener) {
        // Returns null for unknown kinds and for kind 19 models that are not BaseUiElement or use
        // another locator. Callers must handle null.
        switch (experience.getKind()) {

            case 2 -> {
                return new PromotionOverlayView(context, params, experience, callback);
            }

            case 4 -> {
                // A kind 4 model of any other class throws ClassCastException here, which
                // createPromotionView catches.
                SurveyConfig surveyConfig = (SurveyConfig) experience;
                WMSurveyDto survey = surveyConfig.survey;
                SurveySettings settings;
                Boolean fp;
                boolean isFullPage;
                // isFullPage defaults to false when the survey, its settings or the flag is
                // missing.
                if (survey != null && (settings = survey.settings) != null && (fp = settings.isFullPage) != null) {
                    isFullPage = fp;
                } else {
                    isFullPage = false;
                }
                StateHolder trackerStateHolder = new StateHolder(surveyConfig);
                ViewModelFactory factory = new ViewModelFactory(trackerStateHolder);
                // One view model store per experience id
                Integer storeKey = experience.experienceId;
                // Stores persist in PromotionState across calls, so the same id gets back the same
                // SurveyViewModel with its state. The factory built above is then used only on
                // first creation.
                ViewModelStoreHolder storeHolder = PromotionState.viewStores.get(storeKey);
                if (storeHolder == null) {
                    storeHolder = new ViewModelStoreHolder();
                    PromotionState.viewStores.put(storeKey, storeHolder);
                }
                ViewModelProvider provider = new ViewModelProvider(storeHolder, factory);
                SurveyViewModel viewModel = provider.get(SurveyViewModel.class);
                // The params passed in are replaced, because a survey always fills its parent.
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return new SurveyView(isFullPage, context, params, viewModel, callback);
            }

            case 14 -> {
                return new ConfirmOverlayView(context, params, experience, callback);
            }

            case 19 -> {
                if (!(experience instanceof BaseUiElement)) return null;

                BaseUiElement action = (BaseUiElement) experience;
                ActionType locator = action.locatorType;
                if (locator == ActionType.FindElement) {
                    // A step shown on an element must be a FindElementAction.
                    return new SpotlightOverlayView(context, params, (FindElementAction) experience, callback, listener);
                }
                if (locator == ActionType.Popup) {
                    return new ConfirmOverlayView(context, params, experience, callback);
                }
                return null;
            }

            default -> {
                return null;
            }
        }
    }

    /**
     * Hands the menu controller's dismiss and item handlers to the shown menu's model.
     */
    public static void setCallbacks(Function0<Unit> onBack, Function1<? super ResultItem, Unit> onItemClick) {
        MenuViewModel m = PromotionState.menuModel;
        if (m != null) {
            m.onBack = onBack;
            m.onItemClick = onItemClick;
        }
    }

    /**
     * Refreshes the shown menu with new data, keeping the tab (within range) and the search.
     */
    public static void setData(ResultSet rs) {
        MenuViewModel m = PromotionState.menuModel;
        if (m == null) return;
        MenuState cur = m.state.getValue();
        m.state.setValue(cur.copy(rs, Math.min(cur.selectedTabIndex, Math.max(0, rs.sections.size() - 1)), cur.expandedGroupIds, cur.isSearching, cur.searchQuery, cur.searchResults, cur.menuRevision + 1, false));
        if (cur.isSearching) m.search(cur.searchQuery);
    }

    /**
     * Creates a MenuView2 for the given result set.
     * Stores the MenuViewModel and the view in PromotionState.
     */
    public static MenuView2 createMenuView(ResultSet resultSet,
                                           PromotionCallback callback,
                                           Function1<? super ResultItem, Unit> onItemClick) {
        // Returns null without a current activity and leaves state unchanged. Otherwise it
        // replaces menuModel and menuView without detaching or dismissing any previous ones.
        Activity activity = ActivityUtils.getCurrentActivity();
        if (activity == null) return null;
        View activityRoot = PopupRoots.getActivityRootView(activity);
        Context context = activity;
        if (activityRoot != null) {
            Context rootCtx = activityRoot.getContext();
            if (rootCtx != null) context = rootCtx;
        }
        MenuViewModel menuModel = new MenuViewModel(resultSet);
        PromotionState.menuModel = menuModel;
        // The wrappers tolerate a null onItemClick or callback, so the model's handlers can always
        // be invoked.
        menuModel.onItemClick = item -> {
            if (onItemClick != null) onItemClick.invoke(item);
            return Unit.INSTANCE;
        };
        menuModel.onBack = () -> {
            // Back reports the shared close action to the callback. It does not remove the view
            // itself.
            if (callback != null) callback.onResult(ItemAction.closeActionLazy.getValue());
            return Unit.INSTANCE;
        };
        MenuView2 view = new MenuView2(context, menuModel, false);
        PromotionState.menuView = view;
        return view;
    }
}
