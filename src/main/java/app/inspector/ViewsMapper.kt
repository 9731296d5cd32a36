/*
 * Installs itself as the touch listener across an activity's view trees so it can record element
 * interactions, then forwards each touch to the listener the view had before. Mapping runs on a
 * worker thread and walks the decor or root view, the overlay and any active popup. During that
 * walk it saves each original listener in a view tag, wires ViewPagers to report page changes and
 * registers visible web views with the web bridge. Unmapping walks the same trees with
 * RestoreListener and puts the saved listeners back. start maps the current activity at once and
 * schedules a single re-scan two seconds later, and a ViewPager that goes idle triggers a screen
 * transition 100 ms afterwards.
 */
package app.inspector

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import app.element2.ElementTracker
import app.element.ViewTracker
import app.logging.LogHelper
import app.util2.PopupRoots
import app.util2.TaskExecutor
import app.util2.WorkerThread
import com.synotor.common.di.WMKoinComponent
import com.synotor.sdk.R
import java.lang.ref.WeakReference
import java.util.concurrent.ArrayBlockingQueue
import org.koin.core.component.inject

class ViewsMapper : View.OnTouchListener, ViewPager.OnPageChangeListener, WMKoinComponent {

    /**
     * View tag key under which the listener this mapper replaced is saved, so touches can be
     * forwarded to it and it can later be restored.
     */
    val touchListenerTagId = R.id.wm_ViewsMapperAndTouchListener_onTouch
    /**
     * View tag key holding the EventSource code recorded when the listener was installed, cleared
     * again on restore.
     */
    val dialogTagId = R.id.wm_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog
    /**
     * Only read on ACTION_DOWN, where each entry that is still alive just produces a debug log.
     */
    val mappedViews: ArrayList<WeakReference<OverlayListener>> = arrayListOf()
    val viewTracker: ViewTracker by inject()
    val elementTracker: ElementTracker by inject()

    // Event deduplication - track recent events
    val recentEvents = ArrayBlockingQueue<String>(20)
    /**
     * handleTouch checks incoming keys against this queue, which is bounded at 20 entries.
     */
    val ignoredEvents = ArrayBlockingQueue<String>(20)

    /**
     * Single named worker thread on which mapping and unmapping run, off the touch path.
     */
    val scheduler = WorkerThread("ViewsMapper")

    override fun onPageSelected(position: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // When paging settles, the screen transition is reported 100 ms later through the
            // parallel executor.
            TaskExecutor.executeParallelDelay({ flushActivityState() }, 100L)
        }
    }

    /**
     * Marks interactions first, then lets handleTouch forward the event; any exception is logged
     * and the touch is reported as not consumed.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return try {
            // Walk up the view hierarchy to the nearest view tagged with clicked element IDs
            var sourceIds: Set<String> = emptySet()
            var currentView: View? = view

            while (currentView != null) {
                val sources = currentView.getTag(R.id.wm_elementWasClicked)
                if (sources is Set<*>) {
                    // Only the nearest tagged ancestor counts, and non-string entries are dropped:
                    // a tag of {"a", 3} yields {"a"}.
                    sourceIds = sources.filterIsInstance<String>().toSet()
                    break
                }
                currentView = currentView.parent as? View
            }

            // Mark each element as interacted
            for (sourceId in sourceIds) {
                viewTracker.markElementInteracted(sourceId)
            }
            handleTouch(view, event)
        } catch (e: Exception) {
            LogHelper.error(e.message)
            false
        }
    }

    fun handleTouch(view: View, event: MotionEvent): Boolean {
        // Event deduplication - prevent double processing
        val eventKey = buildEventKey(view, event)
        // Keys look like IGNORE_<eventTime>_<action>, for example IGNORE_5120_0 for an ACTION_DOWN
        // at 5120 ms uptime.
        val ignoreKey = "IGNORE_${event.eventTime}_${event.action}"

        // A match on the coordinate key, the time-only key or the time-plus-action key skips
        // recording and only forwards the touch to the saved listener.
        if (ignoredEvents.contains(eventKey) || ignoredEvents.contains("IGNORE_${event.eventTime}")
            || ignoredEvents.contains(ignoreKey)
        ) {
            val touchListener = view.getTag(touchListenerTagId)
            if (touchListener !is View.OnTouchListener) {
                return false
            }
            // Still call original listener but skip our processing
            return if (touchListener === this) false else touchListener.onTouch(view, event)
        }

        // Mark this event as processed
        recordEvent(buildEventKey(view, event))
        recordEvent("IGNORE_${event.eventTime}_${event.action}")

        // Continue with normal processing
        val touchListener = view.getTag(touchListenerTagId)
        // On ACTION_DOWN each mapped view that is still alive is visited; a failure on one entry
        // is logged and the loop continues.
        if (event.action == MotionEvent.ACTION_DOWN) {
            for (weakReference in mappedViews) {
                try {
                    val mappedView = weakReference.get()
                    if (mappedView != null) {
                        event.x
                        event.y
                        LogHelper.debug("on mapped view touch")
                    }
                } catch (e: Exception) {
                    LogHelper.error("ViewsMapper onTouch error: ${e.message}")
                }
            }
        }

        return try {
            // The original listener's return value is passed through, so whether the touch is
            // consumed stays as it was before mapping; with no saved listener it is not consumed.
            if (touchListener is View.OnTouchListener && touchListener !== this) touchListener.onTouch(
                view,
                event
            ) else false
        } catch (e: Exception) {
            LogHelper.error(e.message)
            false
        }
    }

    fun start() {
        val inspector = AppInspector.getInstance()

        // Map the current activity, if any
        val activity = inspector.findCurrentActivity()
        // With no current activity nothing is mapped now, but the re-scan is still scheduled.
        if (activity != null) {
            postMapActivity(activity, false)
        }

        // Schedule a delayed re-scan for dynamic views
        val rescanInterval = 2000L // 2 seconds
        // Fires once; rescanCurrentActivity maps again only if a current activity exists and is
        // neither finishing nor destroyed.
        scheduler.postDelayedOnWorkerThread({
            rescanCurrentActivity(this)
        }, rescanInterval.toInt())
    }

    /**
     * Runs unmapActivityViews, which applies RestoreListener to the decor, overlay and popup
     * trees. This puts the saved listeners back rather than installing this mapper.
     */
    fun scheduleUnmapActivity(activity: Activity) {
        scheduler.runOnWorkerThread({ unmapActivityViews(this, activity) })
    }

    /**
     * Views whose plain tag is the marker string are left untouched. RestoreListener acts only
     * where this mapper is the current listener. It restores the saved listener, or none, and
     * clears both tags.
     */
    fun applyAction(view: View, action: MappingAction) {
        when (action) {
            is InstallListener -> {
                val source = action.source
                if (!(view.tag is String && view.tag == "SYNOTOR_VIEW")) {
                    val touchListener = PopupRoots.getTouchListener(view)
                    // The prior listener is saved only when it is not this mapper, so a repeated
                    // install cannot overwrite the tag with itself while the walk visits a parent
                    // many times.
                    if (touchListener != null && touchListener != this) {
                        view.setTag(touchListenerTagId, touchListener)
                    }
                    PopupRoots.setTouchListener(view, this)
                    // source.code is written on every install and replaces any earlier value.
                    view.setTag(dialogTagId, source.code)
                    return
                }
            }

            RestoreListener -> {
                if (!(view.tag is String && view.tag == "SYNOTOR_VIEW")) {
                    val touchListener = PopupRoots.getTouchListener(view)
                    if (touchListener != null && touchListener == this) {
                        val touch = view.getTag(touchListenerTagId)
                        if (touch is View.OnTouchListener) {
                            PopupRoots.setTouchListener(view, touch)
                        } else {
                            PopupRoots.setTouchListener(view, null)
                        }
                        view.setTag(touchListenerTagId, null)
                        view.setTag(dialogTagId, null)
                        return
                    }
                    return
                }
            }
        }
    }

    /**
     * A group with no children receives the action itself. A group with children gets it through
     * applyActionToChild, which applies it to this group once per child group and then descends.
     */
    fun applyActionToTree(viewRef: WeakReference<View>, action: MappingAction) {
        try {
            val view = viewRef.get() as ViewGroup?
            if (view == null) {
                return
            }
            if (view.tag is String && view.tag == "SYNOTOR_VIEW") {
                return
            }
            val childCount = view.childCount
            // Example: an empty FrameLayout gets the action itself, while a LinearLayout holding
            // two TextViews applies it to each TextView but not to itself.
            if (childCount <= 0) {
                applyAction(view, action)
            } else {
                for (i in 0..<childCount) {
                    applyActionToChild(viewRef, view.getChildAt(i), action)
                }
            }
        } catch (e: Exception) {
            // Any failure during the walk is logged, and the remaining children of this group are
            // skipped.
            LogHelper.error(e.message)
        }
    }

    fun applyActionToChild(viewRef: WeakReference<View>, child: View?, action: MappingAction) {
        // The parent is read again from viewRef, and the child is skipped if the parent has been
        // collected.
        val view = viewRef.get() as ViewGroup?
        if (view == null) {
            return
        }
        if (child is ViewGroup) {
            when (child) {
                is ViewPager -> {
                    when (action) {
                        is InstallListener -> {
                            // Removing first means the mapper is never registered twice when a
                            // pager is mapped again.
                            child.removeOnPageChangeListener(this)
                            child.addOnPageChangeListener(this)
                        }

                        RestoreListener -> {
                            child.removeOnPageChangeListener(this);
                        }
                    }
                    applyAction(view, action)
                    applyActionToTree(WeakReference(child), action)
                    return
                }

                is WebView -> {
                    when (action) {
                        is RestoreListener -> {
                            elementTracker.webViewBridge.webBridge.unregisterWebView(child)
                            return
                        }

                        is InstallListener -> {
                            // Hidden or nearly transparent web views (alpha 0.3 or less) are not
                            // registered, and web views are never descended into in either
                            // direction.
                            if (child.getVisibility() == View.VISIBLE && child.alpha > 0.3f) {
                                // Skip web views hidden by one of their nearest ancestors below the decor view
                                var parent: View? = child.getParent() as? View
                                var ancestorCount = 0
                                // At most five ancestors are checked, stopping at the decor view;
                                // for example, a parent with alpha 0.2 two levels up prevents
                                // registration.
                                while (ancestorCount < 5 && parent != null
                                    && !parent.javaClass.name.contains("DecorView")
                                ) {
                                    if (parent.visibility != View.VISIBLE || parent.alpha <= 0.3f) {
                                        return
                                    }
                                    parent = parent.parent as? View
                                    ancestorCount++
                                }
                                elementTracker.webViewBridge.webBridge.registerWebView(child)
                                return
                            } else {
                                return
                            }
                        }
                    }
                }

                else -> {
                    applyAction(view, action)
                    applyActionToTree(WeakReference(child), action)
                }
            }
        } else if (child != null) {
            applyAction(child, action)
        }
    }

    /**
     * Map the given activity's views.
     */
    fun mapActivity(activity: Activity, isStarting: Boolean) {
        // Nothing is mapped until PopupRoots reports the activity ready.
        if (!PopupRoots.isActivityReady(activity)) return

        val activityRootView = PopupRoots.getActivityRootView(activity) as ViewGroup?
        val rootView = if (isStarting) {
            // While starting, the decor view is preferred if it already exists, with the activity
            // root view as fallback; with neither, mapping stops.
            activity.window?.peekDecorView() as ViewGroup? ?: activityRootView
        } else {
            activityRootView
        } ?: return

        val isSmallView = PopupRoots.isSmallView(rootView)
        // The size check on the root decides whether its views are tagged SMALL_VIEW or NONE;
        // overlay and popup trees always get REAL_DIALOG.
        val source = if (isSmallView) EventSource.SMALL_VIEW else EventSource.NONE
        applyActionToTree(WeakReference(rootView), InstallListener(source))

        val overlayView = PopupRoots.findOverlayView() as? ViewGroup
        if (overlayView != null) {
            applyActionToTree(WeakReference(overlayView), InstallListener(EventSource.REAL_DIALOG))
        }

        val popupView = PopupRoots.findActivePopupView()
        // A missing popup, or one that is not a ViewGroup, ends mapping after the overlay step.
        val safePopupView = when (popupView){
            is ViewGroup -> popupView
            else -> null
        } ?: return

        applyActionToTree(WeakReference(safePopupView), InstallListener(EventSource.REAL_DIALOG))
    }

    fun postMapActivity(activity: Activity, isStarting: Boolean) {
        // Mapping runs on the worker thread, and mapActivityInBackground catches and logs failures
        // there.
        scheduler.runOnWorkerThread({ mapActivityInBackground(this, activity, isStarting) })
    }

    // Helper method to record events and avoid duplication
    fun recordEvent(eventKey: String) {
        try {
            // offer fails only when 20 keys are already held; the oldest key is then removed to
            // make room for the new one.
            if (!recentEvents.offer(eventKey)) {
                recentEvents.poll()
                recentEvents.offer(eventKey)
            }
        } catch (e: Exception) {
            LogHelper.error("error: %s", e.message)
        }
    }

    // Helper method to build unique event keys
    fun buildEventKey(view: View?, event: MotionEvent): String {
        val viewId = view?.id ?: 0
        val x = event.x.toInt()
        val y = event.y.toInt()
        // Example: a view with id 42 touched at (10.7, 5.2) gives "42_10_5"; a null view uses 0 as
        // its id, and touches in the same pixel share a key.
        return "${viewId}_${x}_${y}"
    }

    companion object {
        fun flushActivityState(): Unit {
            // Delegates to the AppInspector singleton, which reports the current screen after
            // paging settles.
            AppInspector.getInstance().sendScreenTransition()
        }

        fun rescanCurrentActivity(mapper: ViewsMapper) {
            val inspector = AppInspector.getInstance()
            val currentActivity = inspector.findCurrentActivity()
            // Finishing or destroyed activities are skipped, so views being torn down are not
            // mapped again.
            if (currentActivity != null && !currentActivity.isFinishing && !currentActivity.isDestroyed) {
                mapper.postMapActivity(currentActivity, false)  // Re-map views
            }
        }

        fun unmapActivityViews(mapper: ViewsMapper, activity: Activity) {
            try {
                if (PopupRoots.isActivityReady(activity)) {
                    // The decor view is restored only for a ready activity, while the overlay and
                    // popup trees are restored regardless; an exception in any step skips the
                    // steps after it and is logged.
                    activity.window?.peekDecorView()?.let {
                        mapper.applyActionToTree(
                            WeakReference(it),
                            RestoreListener
                        )
                    }
                }
                PopupRoots.findOverlayView()?.let {
                    if (it is ViewGroup) {
                        mapper.applyActionToTree(WeakReference(it), RestoreListener)
                    }
                }
                PopupRoots.findActivePopupView()?.let {
                    if (it is ViewGroup) {
                        mapper.applyActionToTree(WeakReference(it), RestoreListener)
                    }
                }
            } catch (e: Exception) {
                LogHelper.error("ViewsMapper.stop: %s", e.message)
            }
        }

        fun mapActivityInBackground(
            mapper: ViewsMapper,
            activity: Activity,
            isStarting: Boolean
        ) {
            try {
                mapper.mapActivity(activity, isStarting)
            } catch (e: Exception) {
                LogHelper.error("error: %s", e.message)
            }
        }
    }
}
