/*
 * Keeps one process-wide inspector that follows the foreground activity, listens for configuration
 * changes and fragment lifecycle events, and reports screen changes. start() tears down any
 * earlier tracker, builds a new ActivityTracker, registers the receiver on the Application, and
 * then, for a live activity, runs handleActivityStarted followed by trackActivity. The current
 * activity is held only through a weak reference; when that is empty, findCurrentActivity reads
 * ActivityThread internals by reflection and caches the result. shutdown() undoes start in turn
 * and reinstalls the uncaught-exception handler captured when the instance was built.
 */
package app.inspector

import android.app.Activity
import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import androidx.fragment.app.FragmentActivity
import app.logging.SdkLogger
import app.util.sync.StringRegistry
import app.util.sync.PermalinkRouter
import app.util2.ConfigChangeReceiver
import app.util2.isAlive
import app.broadcast.BroadcastManager
import app.report.EventManager
import app.report.AnalyticsEventType
import app.report.EventPayloadBuilder
import app.event.ActionEventPayload
import app.event.AppTypeSurvey
import synotor.core.ErrorFormatter
import synotor.core.ThrowableFormatter
import synotor.core.SynotorCommon
import tracking.ScreenNameTracker
import java.lang.ref.WeakReference
import java.util.HashMap

class AppInspector {

    /**
     * Null until start() runs; stopTracking() disables it and sets it back to null.
     */
    var activityTracker: ActivityTracker? = null
    /**
     * Held weakly so the inspector never keeps an activity alive, and also used as the cache that
     * findCurrentActivity reads first.
     */
    @JvmField
    var activityRef = WeakReference<Activity?>(null)
    val configChangeReceiver = ConfigChangeReceiver()
    val screenIdTracker = ScreenNameTracker()
    /**
     * Returns the same object as screenIdTracker.
     */
    val screenTracker: ScreenNameTracker get() = screenIdTracker
    /**
     * A single shared instance, so it can be unregistered from the previous activity's fragment
     * manager before it is registered on the next one.
     */
    val fragmentCallbacks = FragmentResumeListener(this)
    /**
     * After sendScreenTransition, this holds the name read before the update, which is the
     * previous screen.
     */
    var currentScreenName: String? = null
    /**
     * Read when the instance is constructed; shutdown() puts it back as the default handler.
     */
    val defaultExceptionHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    init {
        // Counts the initial screen name in a map that only lives during construction
        val screenCounts = HashMap<String?, Int>()
        val screenName = screenIdTracker.getScreenName()
        val count = screenCounts[screenName]
        if (count != null && count >= 1) {
            screenCounts[screenName] = count + 1
        } else {
            screenCounts[screenName] = 1
        }
    }

    companion object {
        /**
         * Volatile so the unlocked first read in findApplication sees a value written by another
         * thread.
         */
        @Volatile
        var application: Application? = null
        @JvmField
        var instance: AppInspector? = null
        @JvmField
        val lock = Any()

        /** The shared inspector, created once under [lock]. */
        @JvmStatic
        fun getInstance(): AppInspector =
            instance ?: synchronized(lock) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an inspector.
                instance ?: AppInspector().also { instance = it }
            }

        @JvmStatic
        fun get(): AppInspector = getInstance()

        @JvmStatic
        fun currentContext(): ContextWrapper? = getInstance().getCurrentContext()

        /**
         * Returns the cached Application if there is one, otherwise asks
         * ActivityThread.currentApplication by reflection; a failure is logged and yields null
         * without caching, so the next call tries again.
         */
        @JvmStatic
        fun findApplication(): Application? =
            application ?: synchronized(lock) {
                application ?: runCatching {
                    val current = Class.forName("android.app.ActivityThread")
                    val method = current.getMethod("currentApplication")
                    method.invoke(null) as? Application
                }.onFailure {
                    SdkLogger.error(
                        ThrowableFormatter.format(
                            it, StringBuilder("Failed to resolve Application via reflection: ")
                        )
                    )
                }.getOrNull()?.also { resolved ->
                    application = resolved
                }
            }

        /**
         * Acts only on ACTION_VIEW intents whose data string has the given prefix and which lack
         * the "wm__DONE" extra; start() reaches this twice for one activity, and the second call
         * skips the intent because of the extra.
         */
        fun handleDeepLink(activity: Activity) {
            activity.intent?.let { intent ->
                if (!intent.hasExtra("wm__DONE") &&
                    Intent.ACTION_VIEW == intent.action
                ) {
                    val uri = intent.dataString
                    if (uri != null && uri.startsWith("com.synotor.api.")) {
                        // Marked before the readiness checks, so a URI that gets queued is not
                        // queued again by a later call.
                        intent.putExtra("wm__DONE", 0)

                        // Until the SDK is initialized and has an app id, the URI is only stored
                        // through addUnique and is not dispatched.
                        if (!SynotorCommon.initialized.get()) {
                            StringRegistry.addUnique(uri)
                            return
                        }
                        val appId = SynotorCommon.getSessionState().appId
                        if (appId == null) {
                            StringRegistry.addUnique(uri)
                            return
                        }
                        PermalinkRouter.dispatchPermalink(uri, appId)
                    }
                }
            }
        }


    }

    /**
     * init and reset are aliases for start and shutdown.
     */
    fun init(activity: Activity?) = start(activity)

    fun reset() = shutdown()

    fun currentActivity(): Activity? = findCurrentActivity()

    fun getCurrentActivity(): Activity? = findCurrentActivity()

    fun getContextWrapper(): ContextWrapper? = getCurrentContext()

    fun getContext(): ContextWrapper? = getCurrentContext()

    /**
     * The JVM name is changed because the default getter name would clash with the
     * getCurrentContext() function.
     */
    val currentContext: ContextWrapper?
        @JvmName("currentContextValue") get() = getCurrentContext()

    fun start(activity: Activity?) {
        SdkLogger.info("App Inspector Started")
        // Runs first so that a repeated start does not leave the earlier tracker's overlay and
        // mapper running.
        stopTracking()
        activityTracker = ActivityTracker()

        val app = findApplication()
        application = app
        app?.registerReceiver(
            configChangeReceiver, IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
        )

        activityTracker?.let { subject ->
            subject.enabled = true
        }
        try {
            // An explicit argument takes priority; otherwise the cached or reflected activity is
            // used.
            val current: Activity? = (activity ?: findCurrentActivity())
            // Handling goes on only for a non-null activity that is neither finishing nor destroyed.
            if (current == null || !current.isAlive()) {
                return
            }
            // This must run before trackActivity, because it reads activityRef to unregister
            // callbacks from the previous activity, and trackActivity then overwrites activityRef.
            handleActivityStarted(current)
            trackActivity(current)
        } catch (e: Exception) {
            // An exception is only logged, and the new tracker stays enabled.
            SdkLogger.error(e.message)
        }
    }

    fun trackActivity(activity: Activity) {
        try {
            handleDeepLink(activity)
            activityRef = WeakReference(activity)
            // The ads activity is kept out of the tracker, but it still becomes activityRef and
            // still triggers a screen-transition check.
            if ("com.google.android.gms.ads.AdActivity" != activity.javaClass.canonicalName) {
                activityTracker?.onActivityStarting(activity)
            }
            sendScreenTransition()
        } catch (e: Exception) {
            SdkLogger.error("Error: %s", e.toString())
        }
    }

    fun handleActivityStarted(activity: Activity) {
        try {
            handleDeepLink(activity)
            // Only a FragmentActivity gets the callbacks; the true flag also covers child
            // fragments.
            if (activity is FragmentActivity) {
                // If the previous activity is this same one, unregistering first keeps the
                // callbacks from being registered twice.
                activityRef.get()?.let {
                    if (it is FragmentActivity) {
                        it.supportFragmentManager.unregisterFragmentLifecycleCallbacks(
                            fragmentCallbacks
                        )
                    }
                }
                activity.supportFragmentManager.registerFragmentLifecycleCallbacks(
                    fragmentCallbacks, true
                )
            }
            activity.javaClass.simpleName.let {
                SdkLogger.info("onActivityStarted : ".plus(it))
            }

        } catch (e: Exception) {
            SdkLogger.error("cant handle with getIntent $e")
        }
    }

    /**
     * With no tracker this only sets activityTracker to null.
     */
    fun stopTracking() {
        activityTracker?.let { subject ->
            SdkLogger.debug("stopTracking() called")
            subject.enabled = false
            // The inspector is resolved the same way as getInstance, so the activity lookup goes
            // through the singleton's activityRef.
            val app = instance ?: synchronized(lock) {
                instance ?: AppInspector()
                    .also {
                        instance = it
                    }
            }
            // If no activity is found, the overlay view's context is used, but only when it is an
            // Activity.
            val activity = app.findCurrentActivity() ?: run {
                val overlayView = subject.components.overlay.overlayView
                val ctx = overlayView?.context
                ctx as? Activity
            }
            activity?.let {
                subject.components.mapper.unregister(it)
                with(subject.components.overlay) {
                    if (activityRef?.get() == it) {
                        handler.removeCallbacks(attachTask)
                        retryCount = 0
                    }
                    scheduleDetach()
                }
            }
            // Whether or not an activity was found, the pending attach is cancelled, the retry
            // count is reset and a detach is scheduled.
            subject.components.overlay.apply {
                handler.removeCallbacks(attachTask)
                retryCount = 0
                scheduleDetach()
            }

            val components = subject.components
            // The loop stops at the first weak entry that points to these components, so the
            // iterator is not advanced after the collection has changed.
            with(components.mapper.watcher) {
                try {
                    val it = mappedViews.iterator()
                    while (it.hasNext()) {
                        val nextItem = it.next()
                        if (nextItem?.get() != null && nextItem.get() == components) {
                            mappedViews.remove(nextItem)
                            break
                        }
                    }
                } catch (e: Exception) {
                    SdkLogger.error(
                        ErrorFormatter.format(e, StringBuilder("error unregister listener: "))
                    )
                }
            }
            components.mapper.run {
                removeListener()
                watcher.let { receiver ->
                    receiver.scheduler.stopThread()
                    receiver.mappedViews.clear()
                }
            }
        }
        // Cleared even when there was no tracker to stop.
        activityTracker = null
    }

    /**
     * Example: a name of "Home" that becomes "Cart" after the update enqueues a page-change event
     * and broadcasts SCREEN_CHANGED. A name that stays "Home" does nothing.
     */
    fun sendScreenTransition() {
        try {
            currentScreenName = screenIdTracker.getScreenName()
            screenIdTracker.updateScreenName()
            if (currentScreenName != screenIdTracker.getScreenName()) {
                EventManager.enqueue(
                    event = EventPayloadBuilder(
                        AnalyticsEventType.WMEventTypePageChange,
                        ActionEventPayload(AppTypeSurvey.WMEventAppTypeNone, null)
                    )
                )
                BroadcastManager.dispatchPending("synotor.sdk.SCREEN_CHANGED")
            }
        } catch (e: Exception) {
            SdkLogger.error(ErrorFormatter.format(e, StringBuilder("===ERR sendViewTransition")))
        }
    }

    /**
     * Uses the weak cache first. Otherwise it takes the first ActivityRecord in
     * ActivityThread.mActivities whose paused field is false. When several are unpaused, the map's
     * iteration order decides which one is returned.
     */
    fun findCurrentActivity(): Activity? {
        if (activityRef.get() != null) {
            return activityRef.get()
        } else {
            var activity: Activity? = null
            try {
                //get activities map
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                val activityThread =
                    activityThreadClass.getMethod("currentActivityThread", *arrayOfNulls(0))
                        .invoke(null, *arrayOfNulls(0))
                val activitiesField = activityThreadClass.getDeclaredField("mActivities")
                activitiesField.isAccessible = true
                val activities = activitiesField[activityThread] as Map<*, *>
                for (activityRecord in activities.values) {
                    // A null record throws here, the catch below logs the error, and the method
                    // returns null.
                    val activityRecordClass: Class<out Any?> = activityRecord!!.javaClass
                    val pausedField = activityRecordClass.getDeclaredField("paused")
                    pausedField.isAccessible = true
                    if (!pausedField.getBoolean(activityRecord)) {
                        val activityField = activityRecordClass.getDeclaredField("activity")
                        activityField.isAccessible = true
                        activity = activityField[activityRecord] as Activity
                        break
                    }
                }

                if (activity != null) {
                    SdkLogger.debug("===getActivity  , activity found :$activity")
                }

            } catch (e: Exception) {
                SdkLogger.debug("===ERR Failed getActivity  , msg : " + e.localizedMessage)
            }
            // A null result is cached too, as an empty reference, so the next call runs the
            // reflection again.
            activityRef = WeakReference(activity)
            return activity
        }
    }

    /**
     * Both Activity and Application are ContextWrappers, so either one can be returned; the
     * Application is used only when no activity is found.
     */
    fun getCurrentContext(): ContextWrapper? {
        return (findCurrentActivity() ?: findApplication())
    }

    fun shutdown() {
        // Callbacks are unregistered while activityRef still points at the activity that holds
        // them.
        activityRef.get()?.let {
            if (it is FragmentActivity) {
                it.supportFragmentManager.unregisterFragmentLifecycleCallbacks(
                    fragmentCallbacks
                )
            }
        }
        stopTracking()
        // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that case is logged and shutdown goes on.
        try {
            application?.unregisterReceiver(configChangeReceiver)
        } catch (e: IllegalArgumentException) {
            SdkLogger.debug("receiver not registered: " + e.message)
        }
        // Cleared only after stopTracking, which looks up the current activity through this
        // reference.
        activityRef = WeakReference(null)
        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler)
    }


}
