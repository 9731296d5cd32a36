/*
 * Finds an on-screen view for an element description and registers it with the bridge that tracks
 * that view: WebView, Compose or Flutter, in that order. trackElement starts the lookup through
 * resolveElement, which searches the current activity, picks the first bridge whose isTracked
 * accepts the view and hands the search to it. The bridge answers through the callback.
 * onElementResolved then records an ElementState under the category key and asks the bridge to add
 * a segment track. It drops the entry again if the bridge refuses.
 */
package app.element2;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import app.bridge.ComposeTracker;
import app.bridge.ComposeTrackerBridge;
import app.bridge.FlutterBridge;
import app.bridge.WebViewElementBridge;
import app.element.ViewFinder;
import app.element.WeakViewListener;
import app.elementdesc.ElementWrapper;
import app.inspector.AppInspector;
import callback.ClickCallbackRef;
import callback.VisibilityCallbackRef;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class ElementTracker {
    /**
     * One entry per category key a bridge has accepted, kept in insertion order.
     */
    public final LinkedHashMap<String, ElementState> states = new LinkedHashMap<>();
    public final WebViewElementBridge webViewBridge;
    public final ComposeTracker composeTracker;
    public final FlutterBridge flutterBridge;
    public final List bridges;

    public ElementTracker(Context context) {
        // Each bridge gets its own visibility and click callback objects, all pointing back at
        // this tracker.
        this.webViewBridge = new WebViewElementBridge(context, new VisibilityCallbackRef(this), new ClickCallbackRef(this));
        this.composeTracker = new ComposeTracker(new VisibilityCallbackRef(this), new ClickCallbackRef(this));
        this.flutterBridge = new FlutterBridge(new VisibilityCallbackRef(this), new ClickCallbackRef(this));
        // List order sets the priority that findHandler and canHandle use when more than one
        // bridge tracks the same view.
        this.bridges = CollectionsKt.listOf(new ComposeTrackerBridge[]{this.webViewBridge, this.composeTracker, this.flutterBridge});
    }

    public static final Unit onElementResolved(ElementTracker elementTracker, String categoryKey, ElementWrapper element, WeakViewListener weakViewListener) {
        View view2;
        // A null result, or a view that has since been collected, records nothing.
        if (!(weakViewListener == null || (view2 = (View) weakViewListener.viewRef.get()) == null)) {
            ComposeTrackerBridge handler = elementTracker.findHandler(view2);
            if (handler != null) {
                boolean initialVisibility = weakViewListener.isVisible;
                // Both flags start from isVisible. The entry is added before registration and
                // dropped if the bridge refuses, so states keeps only the keys a bridge accepted.
                elementTracker.states.put(categoryKey, new ElementState(initialVisibility, initialVisibility));
                if (!handler.addSegmentTrack(view2, element, categoryKey)) {
                    elementTracker.states.remove(categoryKey);
                }
            }
            return Unit.INSTANCE;
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns the first bridge in list order whose isTracked accepts the view, or null when none
     * does.
     */
    public final ComposeTrackerBridge findHandler(View view2) {
        Object obj;
        Iterator it = this.bridges.iterator();
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
            if (((ComposeTrackerBridge) obj).isTracked(view2)) {
                break;
            }
        }
        return (ComposeTrackerBridge) obj;
    }

    /**
     * True when any bridge tracks the view; an empty bridge list yields false.
     */
    public final boolean canHandle(View view2) {
        List list = this.bridges;
        if (!(list instanceof Collection) || !list.isEmpty()) {
            for (Object next : list) {
                if (((ComposeTrackerBridge) next).isTracked(view2)) {
                    return true;
                }
            }
        }
        return false;
    }

    final public void resolveElement(ElementWrapper element, boolean forceScroll, Function1 callback) {
        View view2;
        // The AppInspector instance is created lazily with double-checked locking on
        // AppInspector.lock, so concurrent callers end up sharing one instance.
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
        WeakViewListener searchFromActive = ViewFinder.findViewResult(new WeakReference(currentActivity), element, forceScroll, false);
        if (searchFromActive != null) {
            view2 = (View) searchFromActive.viewRef.get();
        } else {
            view2 = null;
        }
        // The callback gets null when no view is found, the view reference has been cleared, or no
        // bridge tracks it; otherwise answering is left to the bridge.
        if (searchFromActive == null || view2 == null) {
            callback.invoke(null);
            return;
        }
        ComposeTrackerBridge handler = findHandler(view2);
        if (handler == null) {
            callback.invoke(null);
            return;
        }
        // With forceScroll, a view not yet visible on screen is passed to
        // ViewFinder.postEnsureVisible before the bridge searches it.
        if (forceScroll && !ViewFinder.isVisibleOnScreen(view2, false, false)) {
            ViewFinder.postEnsureVisible(view2);
        }
        handler.findElementInHost(searchFromActive, view2, element, forceScroll, callback);
    }

    final public void trackElement(ElementWrapper element, String key) {
        // Keys already present are skipped, but a key enters states only when the callback runs,
        // so calls made before an earlier lookup answers start another lookup.
        if (!this.states.containsKey(key)) {
            resolveElement(element, false, (Function1<WeakViewListener, Unit>) result -> onElementResolved(this, key, element, result));
        }
    }
}
