/*
 * Finds the on-screen element that a FindElementAction describes and reports it to the task
 * handle, or reports a boolean fallback when it can't be found. A step with a web element
 * description goes through an ElementTracker fetched lazily from Koin, and its answer arrives
 * asynchronously through finishWith. Any other step is resolved synchronously against the current
 * activity by resolveElement. Both paths report the listener only when its isVisible flag is set;
 * otherwise they report isReady, so a pending or skippable step still ends with true.
 */
package app.automation;

import android.app.Activity;

import com.synotor.common.di.WMKoinComponent;

import java.lang.ref.WeakReference;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import org.koin.core.Koin;
import org.koin.mp.KoinPlatformTools;

import app.action2.FindElementAction;
import app.element.ViewFinder;
import app.element.WeakViewListener;
import app.element2.ElementTracker;
import app.elementdesc.ElementDescription;
import app.elementdesc.ElementWrapper;
import app.flow.UiElement;
import app.flow.BaseUiElement;
import app.inspector.AppInspector;
import app.logging.SdkLogger;
import app.scheduler.TaskHandle;

public class ActionExecutor implements StepAction, WMKoinComponent {
    /**
     * Resolved on the first getValue, which only runOnElement makes; the value is cast to
     * ElementTracker there.
     */
    public final Lazy lazyEngine = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), new ServiceLookupLambda(this));

    @Override
    public void execute(BaseUiElement step, TaskHandle result) {
        FindElementAction autoStep = (FindElementAction) step;
        ElementDescription elemModel = autoStep.elementModel;
        // With no element description there is nothing to search for, so the outcome depends only
        // on whether the step is pending or skippable.
        if (elemModel == null) {
            result.setResult(isReady(autoStep));
            return;
        }
        if (elemModel.webElemDesc != null) {
            runOnElement(step, (StepContext) result);
            return;
        }
        UiElement uiElement = (UiElement) CollectionsKt.firstOrNull(step.uiElements);
        // Auto-scroll comes from the first UI element and defaults to true when the step has none.
        WeakViewListener listener = resolveElement(elemModel, uiElement != null ? uiElement.autoScrollToElement : true);
        // Only a listener with isVisible set counts as found.
        if (listener != null && listener.isVisible) {
            result.reportResult(listener);
        } else {
            result.setResult(isReady(autoStep));
        }
    }

    @Override
    public long getDelayMillis() {
        return 500L;
    }

    @Override
    public int getPriority() {
        return 40;
    }

    @Override
    public void reset() {
    }

    @Override
    public Koin getKoin() {
        return WMKoinComponent.super.getKoin();
    }


    /**
     * True for a pending step or when the first UI element is skippable, and false when there are
     * no UI elements; this lets a step that found nothing still count as passed.
     */
    public static boolean isReady(FindElementAction step) {
        if (step.isPending) {
            return true;
        }
        UiElement uiElement = (UiElement) CollectionsKt.firstOrNull(step.uiElements);
        return uiElement != null && uiElement.skippable;
    }

    /**
     * Callback body for the asynchronous path, making the same visibility check as execute; it
     * returns Unit so it can serve as a Kotlin Function1.
     */
    public static final Unit finishWith(StepContext context, ActionExecutor executor, BaseUiElement step, WeakViewListener listener) {
        if (listener != null && listener.isVisible) {
            context.reportResult(listener);
        } else {
            context.setResult(isReady((FindElementAction) step));
        }
        return Unit.INSTANCE;
    }

    public static WeakViewListener resolveElement(ElementDescription description, boolean autoScroll) {
        try {
            ElementWrapper elementWrapper = new ElementWrapper(description);
            // Creates the shared AppInspector on first use and checks again inside the lock, so
            // two threads can't each install one.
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
            Activity currentActivity = inspector.findCurrentActivity();
            return ViewFinder.findViewResult(new WeakReference(currentActivity), elementWrapper, autoScroll, true);
        } catch (Exception e) {
            SdkLogger.error(e.toString());
            return null;
        }
    }

    public final void runOnElement(BaseUiElement step, StepContext result) {
        ElementDescription pendingElem = ((FindElementAction) step).elementModel;
        if (pendingElem != null) {
            ElementWrapper elementWrapper = new ElementWrapper(pendingElem);
            // The step's cached index becomes the wrapper's label as text; for example, index 3
            // gives "3".
            elementWrapper.label = String.valueOf(step.cachedIndex);
            ((ElementTracker) this.lazyEngine.getValue()).resolveElement(elementWrapper, true, (Function1<WeakViewListener, Unit>) listener -> finishWith(result, this, step, listener));
        }
    }
}
