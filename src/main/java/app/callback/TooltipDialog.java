package app.callback;

import android.app.Activity;
import android.app.Dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Custom Dialog that hands the back key to a callback when one is set,
 * and otherwise falls back to the default handling.
 */
public final class TooltipDialog extends Dialog {
    public final Function0<Unit> backPressedCallback;

    public TooltipDialog(Activity activity, Function0<Unit> backPressedCallback) {
        // A translucent theme without a title, so only the tooltip's own views show over the
        // activity.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.backPressedCallback = backPressedCallback;
    }

    @Override
    public final void onBackPressed() {
        // When a callback is set, the default back handling is skipped entirely.
        if (backPressedCallback != null) {
            backPressedCallback.invoke();
        } else {
            super.onBackPressed();
        }
    }
}
