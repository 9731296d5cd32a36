package app.callback;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewTreeLifecycleOwner;

import app.ime.ImeWindowFitter;
import app.logging.SdkLogger;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Live Window-based tooltip shown in a custom Dialog over the host Activity.
 */
public final class TooltipController {

    /**
     * Views the touch layout forwards unhandled taps to. Null after dismiss().
     */
    public TooltipDialog dialog;
    public ViewGroup container;
    // Decor view of the most recently shown dialog. Cleared in dismiss().
    public static volatile WeakReference<View> decorViewRef;
    public final ImeWindowFitter positionTracker;

    /**
     * Builds the dialog but does not show it; show() must be called for it to appear.
     */
    public TooltipController(Activity hostActivity, View contentView, FrameLayout spotlightContainer,
                             ViewGroup container, boolean focusable, Function0<Unit> backPressedCallback) {

        this.container = container;
        this.positionTracker = new ImeWindowFitter();

        // Transparent touch-forwarding layout.
        // When spotlight exists, it occupies touch-forwarding space and the
        // contentView (tooltip) is a sibling above it.  When spotlight is
        // absent, the contentView fills the touch-forwarding space.
        TooltipTouchLayout root = new TooltipTouchLayout(hostActivity, this);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setTag("SYNOTOR_VIEW");

        // Spotlight covers the full touch-forwarding space (when present)
        if (spotlightContainer != null) {
            // The spotlight gives up clicks and focus, so taps on it go unhandled and the touch
            // layout forwards them to the host container.
            spotlightContainer.setOnClickListener(null);
            spotlightContainer.setClickable(false);
            spotlightContainer.setFocusable(false);
            root.addView(spotlightContainer);
        }
        // Tooltip/menu view at its own position (relative to touch-forwarding space)
        root.addView(contentView);

        // Custom dialog that intercepts back key
        TooltipDialog tempDialog = new TooltipDialog(hostActivity, backPressedCallback);
        // Not cancelable, so neither back nor outside taps close the dialog on their own.
        tempDialog.setCancelable(false);
        tempDialog.setCanceledOnTouchOutside(false);
        tempDialog.setContentView(root);

        Window window = tempDialog.getWindow();
        if (window != null) {
            // A transparent window without dimming, so the host stays fully visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            if (!focusable) {
                // A non-focusable window leaves key input and the keyboard with the host.
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
            window.getDecorView().setTag("SYNOTOR_VIEW");

            // Give the dialog's decor view the host activity's lifecycle owner.
            if (hostActivity instanceof LifecycleOwner) {
                View dialogDecor = window.getDecorView();
                // Lets lifecycle-aware views inside the dialog find the activity as their owner.
                ViewTreeLifecycleOwner.set(dialogDecor, (LifecycleOwner) hostActivity);
            }

            WindowManager.LayoutParams lp = window.getAttributes();
            // A full window at origin 0,0, so view positions match the host window.
            lp.gravity = Gravity.START | Gravity.TOP;
            lp.x = 0;
            lp.y = 0;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        dialog = tempDialog;
    }

    /**
     * Can be called repeatedly. Later calls find the dialog null and only reset the tracker.
     */
    public final void dismiss() {
        // Detaching the window also drops a pending fit.
        this.positionTracker.attachWindow(null);
        try {
            Dialog d = dialog;
            if (d != null) {
                Window w = d.getWindow();
                View dv = w != null ? w.getDecorView() : null;
                if (dv != null) {
                    // Cleared only if it still points at this dialog, so dismissing an older
                    // controller leaves a newer dialog's reference in place.
                    Reference<View> lastRef = decorViewRef;
                    View last = lastRef != null ? lastRef.get() : null;
                    if (last == dv) {
                        decorViewRef = null;
                    }
                }
            }
            if (dialog != null) dialog.dismiss();
        } catch (Exception e) {
            SdkLogger.error("failed to dismiss tooltip dialog  " + e.getLocalizedMessage());
        }
        dialog = null;
        container = null;
    }

    /**
     * On failure the dialog is set to null, so a later dismiss() skips it.
     */
    public final void show() {
        try {
            if (dialog != null) dialog.show();
            decorViewRef = new WeakReference<>(dialog != null && dialog.getWindow() != null ? dialog.getWindow().getDecorView() : null);
            positionTracker.attachWindow(dialog != null ? dialog.getWindow() : null);
        } catch (Exception e) {
            SdkLogger.error("failed to show tooltip dialog: " + e.getLocalizedMessage());
            dialog = null;
        }
    }
}
