/*
 * StepContext that receives the result of an element lookup and turns it into a tap on a web
 * element inside a native view. It reads the view from the listener's weak reference and the
 * element's frame from its web descriptor. It taps the centre of that frame shifted by the view's
 * offset. Every missing piece, and any exception, falls back to reporting isReady for the step.
 */
package app.automation;

import android.graphics.RectF;
import android.view.View;

import java.lang.ref.Reference;

import app.action2.AutoStepAction;
import synotor.core.ErrorFormatter;
import app.element.WeakViewListener;
import app.elementdesc.ElemDescriptor;
import app.elementdesc.ElementDescription;
import app.flow.BaseUiElement;
import app.logging.SdkLogger;
import app.scheduler.TaskHandle;
import app.scheduler.ValueHolder;

public final class TapOnElementAction implements StepContext {
    public final AutoStepAction step;
    public final AutoStepTapAction tapper;
    public final TaskHandle callback;

    public TapOnElementAction(AutoStepTapAction autoStepTapper, AutoStepAction stepAction, TaskHandle result) {
        this.tapper = autoStepTapper;
        this.step = stepAction;
        this.callback = result;
    }

    @Override
    public void reportResult(ValueHolder result) {
        ElemDescriptor elemDescriptor;
        WeakViewListener weakListener;
        RectF bounds = null;
        AutoStepAction step = this.step;
        AutoStepTapAction tapper = this.tapper;
        if (result instanceof WeakViewListener)
            weakListener = (WeakViewListener) result;
        else
            weakListener = null;

        TaskHandle callack = callback;
        try {
            View view;
            if (weakListener != null) {
                Reference viewRef = weakListener.viewRef;
                view = (View) viewRef.get();
            }
            else
                view = null;

            // An absent listener or a cleared weak reference leaves nothing to tap.
            if (view == null) {
                callack.setResult(ActionExecutor.isReady(step));
                return;
            }

            ElementDescription params = weakListener.callback.source;
            if (params != null) {
                elemDescriptor = params.webElemDesc;
            }
            else
                elemDescriptor = null;

            if (elemDescriptor != null) {
                bounds = elemDescriptor.elemFrame;
            }
            else
                bounds = null;
            // The tap point comes from the web element's frame, so without a frame there is no
            // target.
            if (bounds == null) {
                callack.setResult(ActionExecutor.isReady(step));
                return;
            }

            int[] locationOnScreen = new int[2];
            view.getLocationOnScreen(locationOnScreen);
            int i = locationOnScreen[0];
            int i2 = locationOnScreen[1];
            // For a composed descriptor the offset becomes screen position minus window position;
            // for example, screen (0, 200) and window (0, 150) give (0, 50).
            if (elemDescriptor.compElemDesc != null) {
                // Use the offset between the view's screen and window positions
                int[] locationInWindow = new int[2];
                view.getLocationInWindow(locationInWindow);
                i -= locationInWindow[0];
                i2 -= locationInWindow[1];
            }
            // Taps the frame's centre plus the offset: a frame with left 10, top 20, width 100 and
            // height 40 at offset (0, 200) gives (60, 240). The task handle is passed to the
            // tapper, and this method reports nothing itself on this path.
            tapper.tapAndSucceed(view, bounds.left + (bounds.width() / 2.0f) + i, bounds.top + (bounds.height() / 2.0f) + i2, callack);
        } catch (Exception e) {
            SdkLogger.error(ErrorFormatter.format(e, new StringBuilder("WMAutoStepAction.onHybridElementFound failed: ")));
            callack.setResult(ActionExecutor.isReady(step));
        }
    }

    @Override
    public void setResult(boolean z) {
        this.callback.setResult(z);
    }

    /**
     * Returns null for every index, so no step can be looked up through this context.
     */
    @Override
    public BaseUiElement getStep(int i) {
        return null;
    }
}
