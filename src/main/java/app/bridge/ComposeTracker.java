/*
 * Bridges a host view's Compose content to a ComposeViewTracker. Segment tracks go into
 * tracker.segmentTracks keyed by element key, and the tracker stays registered for touches while
 * any remain. WT tracks go into tracker.trackedElements, each with its own list of overlay
 * targets. Each add calls startTicking and each remove calls stopIfIdle. findElementInHost matches
 * a semantics node to the element's web descriptor, swaps in a descriptor carrying the node's
 * window frame, may post a scroll, and reports through its completion.
 */
package app.bridge;

import callback.ClickCallbackRef;
import callback.VisibilityCallbackRef;

import app.compose.tracking.ComposeFinder;
import app.compose.tracking.ComposeSemanticsAccessor;
import app.compose.tracking.ComposeViewTracker;
import app.compose.tracking.CacheRef;
import app.compose.tracking.SemanticsNodeHelper;
import app.compose.tracking.TrackedBounds;

import app.element.ViewFinder;
import app.element.WeakViewListener;

import app.elementdesc.ElemDescriptor;
import app.elementdesc.ElementDescription;
import app.elementdesc.ElementInfo;
import app.elementdesc.ElementWrapper;

import app.inspector.TouchObserverRegistry;
import app.logging.SdkLogger;
import app.tracking.json.OverlayTarget;
import app.util2.PopupRoots;

import synotor.core.ThrowableFormatter;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.semantics.SemanticsNode;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ComposeTracker implements ComposeTrackerBridge {

    /**
     * Owns the segmentTracks, segmentStates and trackedElements maps that the bridge methods read
     * or edit; it is final, so one tracker serves this bridge for its whole life.
     */
    public final ComposeViewTracker tracker;

    public ComposeTracker(VisibilityCallbackRef visibilityCallback, ClickCallbackRef clickCallback) {
        tracker = new ComposeViewTracker(visibilityCallback, clickCallback);
    }

    @Override
    public boolean supportsView(View whitelistRoot) {
        // Reports no support for any view, whatever root is passed.
        return false;
    }

    @Override
    public boolean isTracked(View hostView) {
        // A view counts as tracked when a Compose host can be found from it, whether or not any
        // track was added.
        return ComposeSemanticsAccessor.findComposeHost(hostView) != null;
    }

    @Override
    public boolean addSegmentTrack(View hostView, ElementWrapper elem, String elementKey) {
        ElementDescription source = elem.source;
        ElemDescriptor webDesc = source != null ? source.webElemDesc : null;
        // Without a web descriptor nothing is stored and false is returned. The key is written
        // into the descriptor before the duplicate check, so re-adding an existing key still
        // updates that descriptor and returns true without registering again.
        if (webDesc == null) return false;
        webDesc.elemKey = elementKey;
        if (!tracker.segmentTracks.containsKey(elementKey)) {
            tracker.segmentTracks.put(elementKey, new CacheRef(elementKey, new WeakReference<>(hostView), webDesc));
            // The touch registry is a static instance created lazily on first need.
            TouchObserverRegistry registry = TouchObserverRegistry.instance;
            if (registry == null) {
                registry = new TouchObserverRegistry();
                TouchObserverRegistry.instance = registry;
            }
            registry.register(tracker);
            SdkLogger.debug("Compose tracker: segment track added for " + elementKey + " (interaction=true)");
            tracker.startTicking();
        }
        return true;
    }

    @Override
    public void findElementInHost(
            WeakViewListener pending, View hostView, ElementWrapper elem, boolean withVisibilityCheck,
            Function1<? super WeakViewListener, Unit> completion) {
        try {
            ElementDescription source = elem.source;
            ElemDescriptor webDesc = source != null ? source.webElemDesc : null;
            // Each early exit reports null to completion, so the caller learns of a miss without
            // an exception.
            if (webDesc == null) {
                SdkLogger.debug("Compose findElementInHost: no hybridElementDescription on target, bailing");
                completion.invoke(null);
                return;
            }

            SemanticsNode matched = ComposeFinder.findComposeView(hostView, webDesc, withVisibilityCheck);
            if (matched == null) {
                completion.invoke(null);
                return;
            }

            // Window bounds are read only for a node that is attached and placed; a detached node
            // gives null and the lookup stops.
            Rect windowBounds = SemanticsNodeHelper.isAttachedAndPlaced(matched)
                    ? matched.getBoundsInWindow() : null;

            if (windowBounds == null) {
                SdkLogger.debug("Compose findElementInHost: found node has no rect (detached?), bailing");
                completion.invoke(null);
                return;
            }

            RectF frame = new RectF(
                windowBounds.getLeft(),
                windowBounds.getTop(),
                windowBounds.getRight(),
                windowBounds.getBottom()
            );
            // The new descriptor keeps the component description but takes its frame from the
            // node's window bounds, e.g. bounds (0,200)-(1080,400) give a RectF with the same
            // edges.
            ElemDescriptor enriched = new ElemDescriptor(
                frame,
                webDesc.compElemDesc
            );

            // inViewport applies the ten-percent overlap rule against the full window size, while
            // isFullyVisible checks the node against the usable size of the root view, so a node
            // can pass one and fail the other.
            boolean inViewport = RectVisibility.isVisibleOnScreen(enriched.elemFrame);
            Point windowSize = PopupRoots.getUsableSize(hostView.getRootView());
            boolean isFullyVisible = SemanticsNodeHelper.isFullyInsideWindow(matched, windowSize);

            SdkLogger.debug("Compose findElementInHost: id=" + matched.getId()
                + " rect=" + frame
                + " visibleInScreen=" + inViewport
                + " fullyVisible=" + isFullyVisible);

            // Show the real matched compose node when scrolling is needed.
            if ((!inViewport || !isFullyVisible) && withVisibilityCheck) {
                // The scroll is only posted here, so isVisible below still reflects the bounds
                // measured before it.
                adjustToVisibleRect(hostView, matched, windowSize);
            }

            // Replacing the source descriptor lets later reads of this element see the measured
            // frame.
            source.webElemDesc = enriched;

            // Visible needs all three: descriptor visibility 0, at least ten percent on screen,
            // and the node fully inside the window.
            pending.isVisible =
                enriched.visibility == 0 && inViewport && isFullyVisible;

            completion.invoke(pending);
        } catch (Throwable throwable) {
            // Any throwable raised in the lookup is logged with its message and reported as a
            // miss.
            SdkLogger.error(ThrowableFormatter.formatMessage(throwable, new StringBuilder("Compose findElementInHost failed: ")));
            completion.invoke(null);
        }
    }

    @Override
    public void removeSegmentTrack(String elementKey) {
        // Both the track and its per-key state are dropped, so the old state does not outlive the
        // track.
        tracker.segmentTracks.remove(elementKey);
        tracker.segmentStates.remove(elementKey);
        // Stay registered for touches while any segment track remains.
        Collection remaining = tracker.segmentTracks.values();
        Iterator iterator;
        if (!remaining.isEmpty() && (iterator = remaining.iterator()).hasNext()) {
            ((CacheRef) iterator.next()).getClass();
        } else {
            // With no segment tracks left, the tracker leaves the touch registry, which is created
            // lazily here the same way as in addSegmentTrack.
            TouchObserverRegistry registry = TouchObserverRegistry.instance;
            if (registry == null) {
                registry = new TouchObserverRegistry();
                TouchObserverRegistry.instance = registry;
            }
            registry.unregister(tracker);
        }
        SdkLogger.debug("Compose tracker: segment track removed for ".concat(elementKey));
        tracker.stopIfIdle();
    }

    @Override
    public void addWtTrack(View hostView, ElemDescriptor elemDescriptor, OverlayTarget renderContext) {
        String elemKey = elemDescriptor.elemKey;
        // An empty key is derived from the component description's JSON with a compose: prefix, or
        // is just compose: when there is none. It is written back so that removeWtTrack can use
        // the same key.
        if (elemKey.length() == 0) {
            ElementInfo compDesc = elemDescriptor.compElemDesc;
            String compJson = compDesc != null ? compDesc.toJson().toString() : null;
            elemKey = "compose:".concat(compJson == null ? "" : compJson);
            elemDescriptor.elemKey = elemKey;
        }

        // A key that is already tracked only gains the new overlay target if it is not yet
        // present; no second entry is made and ticking is not restarted.
        TrackedBounds existing = (TrackedBounds) tracker.trackedElements.get(elemKey);
        if (existing != null) {
            if (!existing.listeners.contains(renderContext)) {
                existing.listeners.add(renderContext);
            }
            return;
        }

        // A CopyOnWriteArrayList can be changed while it is being iterated without a
        // ConcurrentModificationException.
        CopyOnWriteArrayList<OverlayTarget> listeners = new CopyOnWriteArrayList<>();
        listeners.add(renderContext);

        tracker.trackedElements.put(elemKey, new TrackedBounds(
            elemKey,
            new WeakReference<>(hostView),
            elemDescriptor,
            listeners
        ));

        SdkLogger.debug("Compose tracker: WT track added for ".concat(elemKey));
        tracker.startTicking();
    }

    @Override
    public void removeWtTrack(View hostView, String elemKey) {
        // Removal drops every overlay target for the key at once; hostView is not consulted, and
        // stopIfIdle runs even for an unknown key.
        TrackedBounds removed = (TrackedBounds) tracker.trackedElements.remove(elemKey);
        if (removed != null) {
            SdkLogger.debug("Compose tracker: WT track removed for " + elemKey
                + " (dropped " + removed.listeners.size() + " listener(s))");
        }
        tracker.stopIfIdle();
    }

    /**
     * Returns without scrolling when the scrollable ancestor passes isContainerFullyInsideWindow
     * for the window size. Otherwise it scrolls to the container if that fits the window on both
     * axes, else to the node. Example: with a 1080x1920 window, a 1080x2400 container is too tall,
     * so it scrolls to the node.
     */
    public static void adjustToVisibleRect(View hostView, SemanticsNode node, Point windowSize) {
        SemanticsNode matchedContainer = SemanticsNodeHelper.findScrollableAncestor(node);
        if (matchedContainer != null && SemanticsNodeHelper.isContainerFullyInsideWindow(matchedContainer, windowSize)) {
            return;
        }

        // Scroll to the container instead of the node when the container fits in the window.
        Rect viewPort = matchedContainer != null
                ? SemanticsNodeHelper.getWindowBounds(matchedContainer) : null;
        boolean portReachable = viewPort != null
            && viewPort.getRight() - viewPort.getLeft() <= windowSize.x
            && viewPort.getBottom() - viewPort.getTop() <= windowSize.y;

        SemanticsNode anchorNode = matchedContainer != null && portReachable ? matchedContainer : node;
        Rect bounds = SemanticsNodeHelper.getWindowBounds(anchorNode);
        // Nothing is scrolled when the chosen anchor has no window bounds.
        if (bounds == null) return;
        ViewFinder.postScrollToRect(hostView, new RectF(bounds.getLeft(), bounds.getTop(), bounds.getRight(), bounds.getBottom()));
    }

}
