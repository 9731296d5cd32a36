/*
 * Listens to the application's activity lifecycle and memory-trim callbacks and forwards them into
 * the context held by trackingHolder. Creation and resume events hand the activity to that
 * context's trackers. Pause and destroy events detach the overlay and cancel its pending attach
 * when the overlay belongs to the departing activity. A UI-hidden trim pauses the current session
 * with its rule and goal evaluation and stamps the time. The next activity start undoes that and
 * restarts the session if it stayed hidden past its timeout or has run for twelve hours.
 * Registration happens on construction, so most handlers do nothing until trackingHolder is
 * assigned, and unregisterCallbacks clears it before detaching.
 */
package app.inspector

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import synotor.core.ContextHolder
import synotor.core.SynotorCommon
import app.logging.LogHelper
import java.lang.ref.WeakReference

class ActivityLifecycleTracker(val application: Application) : Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    var trackingHolder: ContextHolder? = null
    /**
     * Alias for trackingHolder; reading or writing it goes straight to that same field.
     */
    var currentActivityHolder: ContextHolder?
        get() = trackingHolder
        set(value) { trackingHolder = value }
    /**
     * Set by a UI-hidden trim and consumed by the next onActivityStarted, which resumes the
     * session only while this is true.
     */
    var wasTrimmed = false

    init {
        // Because registration happens here, callbacks arrive as soon as the tracker exists;
        // handlers guarded by trackingHolder return at once until it is set.
        application.registerActivityLifecycleCallbacks(this)
        application.registerComponentCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        trackingHolder?.let { holder ->
            holder.context.apply {
                LogHelper.info("onActivityCreated : ${activity.javaClass.canonicalName}")
                // Only a weak reference is kept, so the activity can still be garbage collected
                // after it is destroyed.
                this.activityRef = WeakReference(activity)
                // The ad activity is still stored in activityRef above but is not passed to the
                // tracker as a starting activity.
                if ("com.google.android.gms.ads.AdActivity" != activity.javaClass.canonicalName) {
                    activityTracker?.onActivityStarting(activity)
                }
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        trackingHolder?.let { holder ->
            holder.context.apply {
                LogHelper.info("onActivityDestroyed : ${activity.javaClass.canonicalName}")
                activityTracker?.components?.overlay?.let { overlay ->
                    if ((overlay.activityRef?.get() as? Activity) === activity) {
                        overlay.handler.removeCallbacks(overlay.attachTask)
                        overlay.retryCount = 0
                        overlay.activityRef = null
                        overlay.scheduleDetach()
                    }
                }
                // Runs for every destroyed activity, whether or not the overlay belonged to it.
                ActivityReferences.clearActivityReferences(activity)
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        trackingHolder?.let { holder ->
            holder.context.apply {
                try {
                    val canonicalName = activity.javaClass.canonicalName
                    LogHelper.debug("onActivityPaused() for activity: %s", canonicalName)
                    if ("com.google.android.gms.ads.AdActivity" != canonicalName) {
                        activityTracker?.apply {
                            val canonicalName = activity.javaClass.canonicalName
                            if (!enabled) {
                                LogHelper.debug("activityEnding() tracking for %s disabled.", canonicalName)
                            } else {
                                LogHelper.verbose("activityEnding() called for %s", canonicalName)
                                components.let { components ->
                                    components.settings.onActivityEnding(activity)
                                    components.overlay.let { overlay ->
                                        if ((overlay.activityRef?.get() as? Activity) === activity) {
                                            overlay.handler.removeCallbacks(overlay.attachTask)
                                            overlay.retryCount = 0
                                        }
                                    }
                                    // The detach is scheduled for any non-ad paused activity while
                                    // tracking is enabled, even when the overlay belongs to
                                    // another activity.
                                    components.overlay.scheduleDetach()
                                }
                            }
                        }
                    }
                } catch (e1: Exception) {
                    // Any exception in the pause handling is logged and swallowed, so lifecycle
                    // dispatch continues.
                    LogHelper.error("Error: %s", e1.toString())
                }
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        trackingHolder?.let { holder ->
            holder.context.apply {
                trackActivity(activity)
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
        WeakReference(activity)

        // Only the first start after a UI-hidden trim runs this block, and the flag is cleared
        // even when trackingHolder is null.
        if (wasTrimmed) {
            wasTrimmed = false
            if (trackingHolder != null) {
                SynotorCommon.currentSession?.let { session ->
                    session.paused = false
                    session.ruleEventManager?.let { ruleTracker ->
                        ruleTracker.evaluationPaused = false
                        LogHelper.debug("WMRuleBasedTrackedEventManager: Evaluation resumed.")
                    }
                    session.goalManager.let { goalManager ->
                        goalManager.evaluationPaused = false
                        LogHelper.debug("WMGoalManager: Evaluation resumed.")
                    }
                }

                // Turns off the session timer that onTrimMemory switched on while the UI was
                // hidden.
                SynotorCommon.sessionTimerEnabled = false

                // The session expires once the app stayed hidden longer than the configured timeout (minutes)
                var isExpired = false
                if (SynotorCommon.currentSession != null) {
                    val lastRefreshTime = SynotorCommon.lastRefreshTime
                    if (lastRefreshTime != null) {
                        val sessionTimeout = SynotorCommon.getSessionState().settings?.session?.timeout ?: 30
                        // Example: with no configured timeout the default is 30 minutes, 30 * 60 *
                        // 1000 = 1,800,000 ms, so 31 minutes since lastRefreshTime counts as
                        // expired; the last factor is a Long, so the limit is compared as a Long.
                        isExpired = System.currentTimeMillis() - lastRefreshTime >= sessionTimeout * 60 * 1000L
                    }
                }
                // Cleared so that a later start without a new trim cannot reuse the old hide time.
                SynotorCommon.lastRefreshTime = null

                val sessionLifespanMs = 12 * 60 * 60 * 1000L // 12 hours
                val sessionStartTime = SynotorCommon.getSessionState().sessionStartTime
                // This check is independent of hiding: a session that started 43,200,000 ms (12
                // hours) ago or more is also restarted.
                val isSessionLifespanExpired = System.currentTimeMillis() - sessionStartTime >= sessionLifespanMs

                if (isExpired || isSessionLifespanExpired) {
                    // Either condition restarts the session; otherwise the paused session simply
                    // continues.
                    SynotorCommon.resumeSession()
                }
            }
        }

        // Runs on every start, whether or not a trim came before it.
        trackingHolder?.let { holder ->
            holder.context.apply {
                handleActivityStarted(activity)
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        trackingHolder?.let { holder ->
            holder.context.apply {
                try {
                    val simpleName = activity.javaClass.simpleName
                    LogHelper.info("onActivityStopped : $simpleName")
                } catch (e: Exception) {
                    LogHelper.error("Error: %s", e.toString())
                }
            }
        }
    }

    /**
     * Only TRIM_MEMORY_UI_HIDDEN acts; other trim levels, and onLowMemory, leave the session
     * untouched.
     */
    override fun onTrimMemory(level: Int) {
        // The app's UI was hidden: pause evaluation and remember when it happened
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            // Set even without a trackingHolder, so the next start still clears it.
            wasTrimmed = true

            if (trackingHolder != null) {
                SynotorCommon.currentSession?.apply {
                    paused = true
                    ruleEventManager?.let { ruleTracker ->
                        ruleTracker.evaluationPaused = true
                        LogHelper.debug("WMRuleBasedTrackedEventManager: Evaluation paused.")
                    }
                    goalManager.let { goalManager ->
                        goalManager.evaluationPaused = true
                        LogHelper.debug("WMGoalManager: Evaluation paused.")
                    }
                }
                SynotorCommon.sessionTimerEnabled = true
                // onActivityStarted measures the hidden time against this timestamp.
                SynotorCommon.lastRefreshTime = System.currentTimeMillis()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Required by ComponentCallbacks2 but we don't need to handle this
    }

    override fun onLowMemory() {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // No-op
    }

    fun unregisterCallbacks() {
        // Cleared before unregistering, so any callback still delivered finds no holder and does
        // nothing; unregister failures are logged, not thrown.
        trackingHolder = null
        try {
            application.unregisterActivityLifecycleCallbacks(this)
            application.unregisterComponentCallbacks(this)
        } catch (e1: Exception) {
            LogHelper.error(e1.message)
        }
    }
}
