/*
 * Answers element conditions for a rule: whether a described UI element was seen, is visible,
 * exists or was interacted with, picked by the function name in ElementParams. If the descriptor's
 * source carries a webElemDesc, answers come from per-rule states held by the injected
 * ElementTracker. A query that finds no state calls trackElement and returns false. For other
 * descriptors, the ViewTracker cache is read under its lock, keyed by captured element id, and
 * findViewResult searches the current activity when the cache has no answer. Visible hits are
 * recorded with markTracked, and dispose drops this rule's state and bridge tracking.
 */
package conditions

import android.app.Activity
import android.view.View
import app.conditions.ConditionNode
import app.element.ElementState as TrackedView
import app.element.findViewResult
import app.element.ViewTracker
import app.element.WeakViewListener
import app.bridge.ComposeTrackerBridge
import app.element2.ElementState
import app.element2.ElementTracker
import app.elementdesc.ElementWrapper
import app.inspector.ActivityRegistryProvider
import app.inspector.AppInspector
import app.model.ElementParams
import app.synotor.conditions.RuleNode
import com.synotor.common.di.WMKoinComponent
import com.synotor.sdk.R
import java.lang.ref.WeakReference
import org.koin.core.component.inject

class ElementStateCondition(node: RuleNode) : ConditionNode(node), WMKoinComponent {

    /**
     * Both trackers resolve through Koin on first access. ViewTracker supplies the lock that
     * guards every read and write of its cache below.
     */
    val elementCache: Lazy<ViewTracker> = inject()
    val stateRegistry: Lazy<ElementTracker> = inject()

    override fun evaluate(): Boolean {
        val params = condition as ElementParams
        val wrapper = params.elementDescriptor ?: return false
        val capturedId = params.capturedElementId

        // Step and Captured variants share one branch each, and any other name goes to the base
        // evaluate.
        return when (params.funcName) {
            "CapturedElementWasSeen", "StepElementWasSeen" -> {
                // With no captured id, WasSeen gives false and WasNotSeen gives true, so each pair
                // stays complementary.
                capturedId?.let { wasSeen(wrapper, params.id, it) } ?: false
            }
            "StepElementWasNotSeen", "CapturedElementWasNotSeen" -> {
                capturedId?.let { !wasSeen(wrapper, params.id, it) } ?: true
            }
            "StepElementVisible", "CapturedElementVisible" -> {
                isVisible(wrapper, params)
            }
            "StepElementNotVisible", "CapturedElementNotVisible" -> {
                !isVisible(wrapper, params)
            }
            "StepElementIsInteracted", "CapturedElementIsInteracted" -> {
                // An interaction counts only inside a one-second window. With lastInteractionTime
                // 5000 it is true at now 5800 (800 ms) and false at 6100. A timestamp of -1, used
                // when no cache entry exists, never counts.
                if (capturedId == null) false else {
                    val ruleId = params.id
                    if (hasCapturedData(wrapper)) {
                        val state = getStoredState(ruleId)
                        if (state == null) {
                            stateRegistry.value.trackElement(wrapper, ruleId)
                            false
                        } else {
                            val ts = state.lastInteractionTime
                            // An interaction counts only within one second of happening
                            ts >= 0L && (System.currentTimeMillis() - ts) <= 1000L
                        }
                    } else {
                        val tracker = elementCache.value
                        val cached = synchronized(tracker.lock) {
                            val ts = tracker.cache[capturedId]?.lastInteractionTime ?: -1L
                            ts >= 0L && (System.currentTimeMillis() - ts) <= 1000L
                        }
                        // With no recent hit, an id that isAttached rejects gets markClicked,
                        // which finds the live view and tags it with the id. This call still
                        // returns false.
                        if (cached) true
                        else if (elementCache.value.isAttached(capturedId)) false
                        else { markClicked(wrapper, capturedId); false }
                    }
                }
            }
            "StepElementWasInteracted", "CapturedElementWasInteracted" -> {
                capturedId?.let { wasInteracted(wrapper, params.id, it) } ?: false
            }
            "StepElementWasNotInteracted", "CapturedElementWasNotInteracted" -> {
                capturedId?.let { !wasInteracted(wrapper, params.id, it) } ?: true
            }
            "StepElementExists", "CapturedElementExists" -> {
                // With web data, any stored state means the element exists, whatever its fields
                // hold. The first query only registers tracking.
                if (hasCapturedData(wrapper)) {
                    val ruleId = params.id
                    val state = getStoredState(ruleId)
                    if (state == null) {
                        stateRegistry.value.trackElement(wrapper, ruleId)
                        false
                    } else true
                } else {
                    // verifyRecency is false here, so the lookup does not call markTracked.
                    // Without a captured id, the activity comes from ActivityRegistryProvider's
                    // inspector rather than AppInspector.
                    val viewResult = capturedId?.let {
                        lookupElement(wrapper, it, verifyRecency = false)
                    } ?: run {
                        val inspector = ActivityRegistryProvider.getInspector()
                        val activityRef = WeakReference<Activity>(inspector.findCurrentActivity())
                        findViewResult(activityRef, wrapper, false, false)
                    }
                    viewResult != null
                }
            }
            "StepElementNotExists", "CapturedElementNotExists" -> {
                // For web descriptors this branch returns false whether or not a state exists. It
                // only registers tracking when none exists.
                if (hasCapturedData(wrapper)) {
                    val ruleId = params.id
                    val state = getStoredState(ruleId)
                    if (state == null) {
                        stateRegistry.value.trackElement(wrapper, ruleId)
                    }
                    false
                } else {
                    val viewResult = capturedId?.let {
                        lookupElement(wrapper, it, verifyRecency = false)
                    } ?: run {
                        val inspector = ActivityRegistryProvider.getInspector()
                        val activityRef = WeakReference<Activity>(inspector.findCurrentActivity())
                        findViewResult(activityRef, wrapper, false, false)
                    }
                    viewResult == null
                }
            }
            else -> super.evaluate()
        }
    }

    fun isVisible(wrapper: ElementWrapper, params: ElementParams): Boolean {
        if (hasCapturedData(wrapper)) {
            val ruleId = params.id
            val state = getStoredState(ruleId)
            if (state == null) {
                stateRegistry.value.trackElement(wrapper, ruleId)
                return false
            }
            return state.isVisible
        }

        val capturedId = params.capturedElementId
        val viewResult = capturedId?.let {
            lookupElement(wrapper, it, verifyRecency = true)
        } ?: run {
            // AppInspector is created once with double-checked locking on AppInspector.lock and
            // reused afterward.
            val inspector = AppInspector.instance ?: synchronized(AppInspector.lock) {
                AppInspector.instance ?: AppInspector().also { AppInspector.instance = it }
            }
            val activityRef = WeakReference<Activity>(inspector.findCurrentActivity())
            findViewResult(activityRef, wrapper, false, true)
        }
        // A null lookup result counts as not visible.
        val visible = viewResult?.isVisible == true
        if (capturedId != null && visible) {
            elementCache.value.markTracked(capturedId)
        }
        return visible
    }

    /**
     * Every bridge is cast to ComposeTrackerBridge, so a bridge of any other type throws
     * ClassCastException before the state is removed.
     */
    override fun dispose() {
        val tracker = stateRegistry.value
        val ruleId = condition.id
        for (listener in tracker.bridges) {
            (listener as ComposeTrackerBridge).removeSegmentTrack(ruleId)
        }
        tracker.states.remove(ruleId)
    }

    /**
     * The web path returns the stored wasVisible flag. Otherwise the cached flag is checked first
     * and a live, recency-checked lookup follows.
     */
    fun wasSeen(
        wrapper: ElementWrapper,
        ruleId: String,
        capturedId: String
    ): Boolean {
        if (hasCapturedData(wrapper)) {
            val state = getStoredState(ruleId)
            return if (state != null) {
                state.wasVisible
            } else {
                stateRegistry.value.trackElement(wrapper, ruleId)
                false
            }
        }

        val tracker = elementCache.value
        val seen = synchronized(tracker.lock) {
            // getOrPut inserts an empty entry for an unseen id even on a read, so every queried id
            // leaves a cache entry.
            tracker.cache.getOrPut(capturedId) { TrackedView(capturedId) }.wasVisible
        }
        if (seen) return true

        val result = lookupElement(wrapper, capturedId, verifyRecency = true)
        if (result?.isVisible == true) {
            elementCache.value.markTracked(capturedId)
            return true
        }
        return false
    }

    fun getStoredState(ruleId: String): ElementState? =
        stateRegistry.value.states[ruleId]

    /**
     * Unlike IsInteracted, this applies no time window: any recorded interaction counts. A missing
     * cache entry reads as false and is not created.
     */
    fun wasInteracted(
        wrapper: ElementWrapper,
        ruleId: String,
        capturedId: String
    ): Boolean {
        if (hasCapturedData(wrapper)) {
            val state = getStoredState(ruleId)
            return if (state != null) {
                state.wasInteracted
            } else {
                stateRegistry.value.trackElement(wrapper, ruleId)
                false
            }
        }

        val tracker = elementCache.value
        val cached = synchronized(tracker.lock) {
            tracker.cache[capturedId]?.wasInteracted ?: false
        }
        if (cached) return true

        return if (elementCache.value.isAttached(capturedId)) false
        else { markClicked(wrapper, capturedId); false }
    }

    /**
     * Returns null when the current activity holds no matching view.
     */
    fun lookupElement(
        wrapper: ElementWrapper,
        capturedId: String,
        verifyRecency: Boolean
    ): WeakViewListener? {
        val inspector = AppInspector.instance ?: synchronized(AppInspector.lock) {
            AppInspector.instance ?: AppInspector().also { AppInspector.instance = it }
        }
        val activityRef = WeakReference<Activity>(inspector.findCurrentActivity())
        val viewResult = findViewResult(activityRef, wrapper, false, verifyRecency)
        // Only recency-checked lookups record an isVisible hit in the cache.
        if (verifyRecency && viewResult?.isVisible == true) {
            elementCache.value.markTracked(capturedId)
        }
        return viewResult
    }

    fun markClicked(wrapper: ElementWrapper, capturedId: String) {
        val result = lookupElement(wrapper, capturedId, verifyRecency = true)
        // If nothing is found or the referenced object is not a View, nothing is tagged or cached.
        val view = result?.viewRef?.get() as? View ?: return
        val tagKey = R.id.wm_elementWasClicked
        // Reuse the stored id set only when it holds nothing but strings
        val current = (view.getTag(tagKey) as? MutableSet<*>)
            ?.takeIf { tagSet -> tagSet.all { it is String } }
            ?.map { it as String }
            ?.toMutableSet()
            ?: mutableSetOf()
        current.add(capturedId)
        view.setTag(tagKey, current)

        val tracker = elementCache.value
        synchronized(tracker.lock) {
            val entry = tracker.cache.getOrPut(capturedId) { TrackedView(capturedId) }
            // Only a weak reference is kept, so the cache entry does not hold the view alive.
            entry.taggedView = WeakReference<View>(view)
        }
    }

    companion object {
        /**
         * Web-described elements are recognised solely by a non-null webElemDesc on the wrapper's
         * source.
         */
        fun hasCapturedData(wrapper: ElementWrapper): Boolean =
            wrapper.source?.webElemDesc != null
    }

}
