/*
 * Makes the host TooltipView re-check its target's visibility whenever an attached drawer opens,
 * closes or slides, or returns to the idle state.
 */
package app.tooltip;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

public final class DrawerCloseListener implements DrawerLayout.DrawerListener {
    public final TooltipView host;

    public DrawerCloseListener(TooltipView host) {
        this.host = host;
    }

    @Override
    public final void onDrawerClosed(@NonNull View view) {
        this.host.checkTargetVisibility();
    }

    @Override
    public final void onDrawerOpened(@NonNull View view) {
        this.host.checkTargetVisibility();
    }

    @Override
    public final void onDrawerSlide(@NonNull View view, float v) {
        this.host.checkTargetVisibility();
    }

    @Override
    public final void onDrawerStateChanged(int newState) {
        // Dragging and settling states are skipped. Only the change to idle triggers a check,
        // alongside the per-frame slide callbacks.
        if (newState == DrawerLayout.STATE_IDLE) {
            this.host.checkTargetVisibility();
        }
    }
}
