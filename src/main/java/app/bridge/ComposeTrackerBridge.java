/*
 * Contract for Compose tracking, implemented by ComposeTracker. Segment tracks and WT tracks are
 * each added and removed by key. findElementInHost reports its result through a completion
 * callback, passing null when no element is found.
 */
package app.bridge;

import app.element.WeakViewListener;
import app.elementdesc.ElemDescriptor;
import app.elementdesc.ElementWrapper;
import app.tracking.json.OverlayTarget;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface ComposeTrackerBridge {
    boolean supportsView(View whitelistRoot);
    boolean isTracked(View hostView);
    boolean addSegmentTrack(View hostView, ElementWrapper elem, String elementKey);
    void findElementInHost(
        WeakViewListener pending,
        View hostView,
        ElementWrapper elem,
        boolean withVisibilityCheck,
        Function1<? super WeakViewListener, Unit> completion
    );
    void removeSegmentTrack(String elementKey);
    void addWtTrack(View targetView, ElemDescriptor elemDescriptor, OverlayTarget renderContext);
    void removeWtTrack(View trackedView, String elemKey);
}
