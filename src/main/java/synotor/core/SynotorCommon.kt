/*
 * Coordinates the SDK's whole lifecycle as one process-wide object. start wires up dependency
 * injection, lifecycle tracking, the settings store and session state, then calls startSession,
 * which fetches remote settings through a LocaleManager. A generation counter guards every
 * asynchronous hop: startSession and stop each bump it, and callbacks from data file, theme,
 * config and conditions fetches drop their result once isCurrentGeneration fails. Before start,
 * the user id, attributes and language are buffered in TemporaryUserStore under `lock`, and
 * restorePreStartState promotes them. Loading a data file runs fetchDataFile, then fetchTheme,
 * then applyTheme, then createSession, and a language change re-enters that chain with a localized
 * URL.
 */
package synotor.core

import analytics.AnalyticsNotifier
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import app.util2.AppState
import app.element.ViewTracker
import com.synotor.api.SynoTorStartOptions
import com.synotor.common.di.WMDI
import com.synotor.sdk.R
import synotor.config.Language
import synotor.config.RemoteConfigParser
import synotor.config.SettingsConfig
import synotor.config.ThemeMapper
import app.di.AppModules
import app.event.ActionEventPayload
import app.event.AppTypeSurvey
import app.event.DeepLinkCallback
import app.synotor.info.ItemInfoNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import app.inspector.ActivityLifecycleTracker
import app.inspector.AppInspector
import synotor.config.SettingsLoader
import synotor.locale.LocaleManager
import app.logging.SynoTorLogger
import app.model3.BrandingParser
import app.model3.ConfigResponse
import app.model3.MenuBranding
import app.net.HttpHelper
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.module.Module
import app.util.sync.PermalinkRouter
import app.callback.PromotionViewFactory
import app.callback.PromotionState
import app.report.AnalyticsEventType
import app.report.EventManager
import app.report.EventPayloadBuilder
import app.report.UserSourceType
import session.PageLoader
import app.cache.SessionInfo
import app.conditions.ConditionsRepository
import app.registry2.UserInfoPayload
import app.interaction.EntryItem
import app.interaction.EventDispatcher
import app.interaction.LanguageKey
import app.util2.LocaleResources
import util.ReceiverRegistry
import app.util2.TaskExecutor
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Because this is a Kotlin object, every field is shared by the whole process and is touched from
 * the caller's thread, from `scope` coroutines and from HTTP callbacks. Only `started`, and the
 * buffering decisions that depend on it, are read and written under `lock`.
 */
object SynotorCommon {
    /**
     * initLifecycle sets this only while it is null, so lifecycle callbacks are registered once
     * per start. stop unregisters them and clears this field.
     */
    var lifecycleHelper: ActivityLifecycleTracker? = null
    /**
     * Holds the PageLoader built by the most recent createSession. resumeSession and
     * reloadWithLanguage dispose it before a new one replaces it.
     */
    var currentSession: PageLoader? = null
    /**
     * createSession consumes this entry and opens its deep link once a session exists, then clears
     * the field.
     */
    var pendingLaunch: PendingStartItem? = null
    /**
     * Set by each startSession. stop cancels its job and unregisters the registry receiver.
     */
    internal var configFetcher: LocaleManager? = null
    /**
     * Set to true in restorePreStartState and back to false in stop. While it is false, user ids,
     * attributes and the language go to TemporaryUserStore instead of the settings store.
     */
    var started = false
    /**
     * Base data file URL from which setLanguage derives localized URLs. While it is null,
     * setLanguage only stores the chosen language and does not reload.
     */
    var defaultDataFileUrl: String? = null
    /**
     * Waits until the session expires and then calls resumeSession. It is cancelled by every
     * startSession and by stop.
     */
    var refreshJob: Job? = null
    var sessionTimerEnabled = false
    /**
     * Written by startSession only while sessionTimerEnabled is true. stop clears both fields.
     */
    var lastRefreshTime: Long? = null
    @JvmField
    var pendingCallback: (() -> Unit)? = null
    @JvmField
    val initialized = AtomicBoolean(false)
    /**
     * startSession and stop each increment this value. Asynchronous work captures the value at
     * launch and compares it later through isCurrentGeneration.
     */
    val generation = AtomicInteger(0)
    val lock = Any()
    /**
     * Because of SupervisorJob, a failing child such as the refresh job does not cancel the other
     * coroutines launched here.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Returns true only if start has run and no startSession or stop has happened since gen was
     * captured. For example, a callback that captured 3 sees false once stop raises the counter to
     * 4.
     */
    fun isCurrentGeneration(gen: Int): Boolean {
        return initialized.get() && generation.get() == gen
    }

    /**
     * Routing under `lock` means a call that races with restorePreStartState either lands in the
     * buffer before the buffer is drained, or goes straight to the store.
     */
    fun setUserAttribute(key: String, value: String?) {
        synchronized(lock) {
            if (!started) {
                TemporaryUserStore.instance.setTemporaryUserAttribute(key, value)
            } else {
                getSettingsStore().setValue(key, value)
            }
        }
    }

    /**
     * Returns silently when DI is not running. Otherwise it empties the cached settings,
     * languages, launch data, data file, tracked views and locale resources, so the next start
     * rebuilds them from scratch.
     */
    fun resetScopes() {
        val koin = WMDI.getOrNull() ?: return
        val session = koin.scopeRegistry.rootScope.get<SessionInfo>()
        session.settingsConfig = null
        session.languages = emptyList()
        session.currentLanguage = Language()
        session.launchData = null
        session.dataFileJson = null
        val cache = koin.scopeRegistry.rootScope.get<ViewTracker>()
        // The tracker's cache is guarded by the tracker's own lock, so clearing it here cannot
        // interleave with other users of that cache.
        synchronized(cache.lock) {
            cache.cache.clear()
        }
        LocaleResources.lastLocale = null
        LocaleResources.cachedResources = null
    }

    @JvmStatic
    fun stop() {
        // The generation is bumped before anything is torn down, so in-flight callbacks that check
        // it from now on discard their results.
        generation.incrementAndGet()
        synchronized(lock) {
            started = false
        }
        refreshJob?.cancel()
        refreshJob = null
        sessionTimerEnabled = false
        lastRefreshTime = null
        pendingCallback = null
        PermalinkRouter.clearPendingPermalinks()
        // Each teardown step sits in its own runCatching so one failure does not skip the rest.
        // stop also runs from start's failure path, where later parts may never have been set up.
        runCatching {
            lifecycleHelper?.unregisterCallbacks()
        }
        lifecycleHelper = null
        runCatching {
            AppInspector.get().reset()
        }
        runCatching {
            // cancelChildren stops pending event work but leaves EventManager.scope usable for a
            // later start.
            EventManager.ready = false
            EventManager.flushJob?.cancel()
            EventManager.flushJob = null
            EventManager.scope.coroutineContext.cancelChildren()
        }
        runCatching {
            // resumeSession passes false here as well; only reloadWithLanguage may pass true.
            currentSession?.disposeOnReset(false)
        }
        currentSession = null
        pendingLaunch = null
        HttpHelper.headers.clear()
        runCatching {
            resetScopes()
        }
        runCatching {
            val fetcher = configFetcher
            if (fetcher != null) {
                fetcher.job?.cancel()
                fetcher.job = null
                // The registry reference is cleared before unregisterReceiver is called, so a
                // failing unregister is only logged and leaves no stale receiver behind.
                val receiver = ReceiverRegistry.receiver
                if (receiver != null) {
                    ReceiverRegistry.receiver = null
                    try {
                        ReceiverRegistry.appContext.unregisterReceiver(receiver)
                    } catch (e: Exception) {
                        SynoTorLogger.error(e.message)
                    }
                }
            }
        }
        configFetcher = null
        ItemInfoNotifier.listenerRef.set(null)
        ItemInfoNotifier.service = null
        AnalyticsNotifier.listenerRef.set(null)
    }

    @JvmStatic
    fun getSessionState(): SessionInfo = WMDI.koin().scopeRegistry.rootScope.get()
    fun getSettingsStore(): EventDispatcher = WMDI.koin().scopeRegistry.rootScope.get()

    @JvmStatic
    fun start(
        options: SynoTorStartOptions,
        activity: Activity? = null,
        application: Application? = null,
        onReady: ((JSONObject?, (Boolean) -> Unit) -> Unit)? = null,
        modules: ArrayList<Module>?,
    ) {
        // The XOR requires exactly one context source. Passing both or neither throws
        // IllegalArgumentException before any state changes.
        require((activity != null) != (application != null)) {
            "SynotorCommon.start requires exactly one of activity or application"
        }
        // A second call while initialized is true does nothing and raises no error, and its
        // onReady is never invoked.
        if (initialized.compareAndSet(false, true)) {
            try {
                // applicationContext serves DI, while wrapper (the activity itself or the
                // application) is used for preference reads and sessionState.init.
                val applicationContext: Context = activity?.applicationContext ?: application!!
                val wrapper: ContextWrapper = activity ?: application!!
                // DI is only started here when modules is non-null. Otherwise the lookups below
                // rely on a graph that is already running. Note that appModule is appended to the
                // caller's own list.
                if (modules != null) {
                    modules.addAll(listOf(AppModules.appModule()))
                    WMDI.ensureStarted(applicationContext, modules) { }
                }
                getSessionState().sdkVersion = "1.2.4"

                // The activity path registers lifecycle tracking and initializes the inspector
                // with that activity. The application path initializes the inspector with null.
                if (activity != null) {
                    initFromActivity(activity)
                } else {
                    initLifecycle(application!!)
                    AppInspector.get().init(null)
                }

                EventManager.enabled = options.analyticsEnabled
                SynoTorLogger.loggingEnabled = options.localLogsEnabled

                val systemGuid = options.systemGuid
                val environment = options.environment
                val dataCenter = options.dataCenter.value

                // customerId, environment and initSession are set before restorePreStartState on
                // purpose. A promoted user id goes through setUserIdentity, which carries or
                // reinitializes the session only when customerId is non-empty.
                val settingsStore = getSettingsStore()
                settingsStore.customerId = systemGuid
                settingsStore.environment = environment
                settingsStore.initSession()

                // This call flips `started` to true, so any setUserId or setUserAttribute from
                // here on writes straight to the settings store.
                restorePreStartState(applicationContext)

                settingsStore.init()

                // A tenant id persisted before start is passed back through setTenantId, which
                // truncates it again and rewrites the preference. A failure here is logged and
                // does not abort start.
                try {
                    val tenantId = TemporaryUserStore.getPreferences(wrapper).getString("tenant_id", null)
                    if (tenantId != null) {
                        setTenantId(tenantId)
                    }
                } catch (e: Exception) {
                    SynoTorLogger.error("Failed to promote pre-start tenant id: ${e.message}")
                }

                Log.i(
                    SynotorCommon::class.java.name,
                    "SynoTor_SDK | Started with SDK (v1.2.4) | App: ${getSessionState().appInfo?.appName}(v${getSessionState().appInfo?.versionName}) SystemGuid: $systemGuid Env: $environment DataCenter: $dataCenter"
                )
                val sessionData = settingsStore.getSessionData()
                val sessionState = getSessionState()
                sessionState.init(wrapper, systemGuid, environment, dataCenter, settingsStore, sessionData)
                // Pending permalinks are processed only after sessionState.init, once the session
                // state they use has been set up.
                PermalinkRouter.processPendingPermalinks()

                val appInfo = sessionState.appInfo

                if (appInfo != null) {
                    // The source is resolved in this order: the in-memory value, then the stored
                    // USER_ID_SOURCE entry, then Cache. The result is written back so later reads
                    // skip the lookup.
                    var resolvedSource = settingsStore.userSourceType
                    if (resolvedSource == null) {
                        resolvedSource = UserSourceType.fromValue(settingsStore.getEntry(EntryItem.USER_ID_SOURCE))
                            ?: UserSourceType.WMUserSourceTypeCache
                        settingsStore.userSourceType = resolvedSource
                    }
                    appInfo.sourceType = resolvedSource
                }

                // startSession runs last and hands onReady to the LocaleManager it creates.
                startSession(systemGuid, environment, dataCenter, onReady)
            } catch (t: Throwable) {
                if (initialized.getAndSet(false)) {
                    stop()
                }
                throw t
            }
        }
    }

    /**
     * Runs as the onPartialApply of reloadWithLanguage, that is, when the localized data file
     * could not be fetched. It restores the fallback language, persists it, shows a failure toast
     * and re-applies the fallback data file URL.
     */
    fun applyLanguage(gen: Int, fallback: LanguageReloadFallback) {
        if (!isCurrentGeneration(gen)) return
        val session = getSessionState()
        // For example, fallback language "de" selects the entry whose shortName is "de". A code
        // that is absent from session.languages, or an empty code, leaves the default Language().
        val language = if (fallback.language.isNotEmpty()) {
            session.languages.firstOrNull { it.shortName == fallback.language } ?: Language()
        } else {
            Language()
        }
        session.currentLanguage = language
        LocaleResources.lastLocale = null
        LocaleResources.cachedResources = null
        getSettingsStore().setLanguageEntry(LanguageKey.SELECTED_LANGUAGE, fallback.language)
        val showLanguageChangeError: () -> Unit = {
            val activity = AppInspector.get().currentActivity()
            if (activity != null) {
                val message = LocaleResources.getLocalizedResources(activity)
                    .getString(R.string.wm_menu_language_change_failed)
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        }
        // A Toast must be shown from the main looper. Fetch callbacks can arrive on other threads,
        // so the toast is posted there instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showLanguageChangeError()
        } else {
            Handler(Looper.getMainLooper()).post { showLanguageChangeError() }
        }
        val dataFileUrl = fallback.dataFileUrl
        // A negative capping value is treated as no cap: -1 becomes null, while 5 stays 5.
        val cachedProtocol = getSessionState().settingsConfig?.appConfig?.capping?.let {
            if (it < 0) null else it
        }
        // If this fallback file also fails to load, the menu view is recreated instead of being
        // refreshed.
        applyDataFile(
            gen,
            dataFileUrl,
            cachedProtocol,
            getSettingsStore().getEntry(EntryItem.LAST_THEME_URL),
            { s -> s.menu.refresh() },
            {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    PromotionViewFactory.recreateMenuView()
                } else {
                    Handler(Looper.getMainLooper()).post { PromotionViewFactory.recreateMenuView() }
                }
            }
        )
    }

    fun setUserId(userId: String?) {
        // A null id becomes a random UUID tagged Generated, while a caller-given id is tagged
        // Identifier. A later change from Generated to Identifier lets setUserIdentity carry the
        // session over.
        val finalUserId = userId ?: UUID.randomUUID().toString()
        val sourceType = if (userId != null) {
            UserSourceType.WMUserSourceTypeIdentifier
        } else {
            UserSourceType.WMUserSourceTypeGenerated
        }
        synchronized(lock) {
            if (!started) {
                TemporaryUserStore.instance.saveTemporaryUserId(finalUserId, sourceType.name)
            } else {
                setUserIdentity(finalUserId, sourceType)
            }
        }
    }

    /**
     * Returns true only when the code names a known language that differs from the current one. It
     * returns false for null or empty input, for an unknown code and for the language already
     * selected. setLanguage reloads only on true.
     */
    fun selectLanguage(language: String?): Boolean {
        if (language.isNullOrEmpty()) return false

        val sessionState = getSessionState()
        val match = sessionState.languages.firstOrNull { it.shortName == language } ?: return false
        if (sessionState.currentLanguage == match) return false

        sessionState.currentLanguage = match
        return true
    }

    /**
     * Disposes the current session, restores the stored session timestamp and id, and starts again
     * with the stored customer, environment and data center. If any of those three is null,
     * nothing restarts and currentSession stays null.
     */
    fun resumeSession() {
        if (!initialized.get()) return

        currentSession?.disposeOnReset(false)

        currentSession = null
        val session = getSessionState()
        val settingsStore = getSettingsStore()
        val customerId = session.customerId
        if (customerId != null) {
            val environment = session.environment
            if (environment != null) {
                val dataCenter = session.dataCenter
                if (dataCenter != null) {
                    val sessionData = settingsStore.getSessionData()
                    session.restoreSession(sessionData.timestamp, sessionData.sessionId)
                    startSession(customerId, environment, dataCenter, null)
                }
            }
        }
    }

    fun startSession(
        customerId: String,
        environment: String,
        dataCenter: String,
        onReady: ((JSONObject?, (Boolean) -> Unit) -> Unit)?
    ) {
        // Taking a new generation invalidates callbacks still pending from fetchers that earlier
        // calls started.
        val gen = generation.incrementAndGet()
        refreshJob?.cancel()

        if (initialized.get()) {
            // The session is renewed once 12 hours have passed since it started.
            val remainingMillis = 43200000L - (System.currentTimeMillis() - getSessionState().sessionStartTime)

            // If the session started 13 hours ago, remainingMillis is about -1 hour, so
            // resumeSession runs now and re-enters startSession with a newer generation. This
            // outer call then sees the mismatch and returns without starting a second fetcher. If
            // it started 10 hours ago, the job waits 7,200,000 ms.
            if (remainingMillis <= 0L) {
                resumeSession()
                if (generation.get() != gen) return
            } else {
                refreshJob = scope.launch {
                    delay(remainingMillis)
                    resumeSession()
                }
            }
        }

        if (sessionTimerEnabled) {
            lastRefreshTime = System.currentTimeMillis()
        }
        val settingsUrl = SettingsLoader.buildSettingsUrl(customerId, environment, dataCenter)
        // The fetcher receives the session state and this generation, and initialize starts
        // loading the settings URL.
        val fetcher = LocaleManager(getSessionState(), IntWrapper(gen))
        configFetcher = fetcher
        fetcher.initialize(settingsUrl, environment, onReady)
    }

    /**
     * The null check makes repeated calls, such as one per initFromActivity, register the tracker
     * only once.
     */
    fun initLifecycle(app: Application) {
        if (lifecycleHelper == null) {
            val inspector = AppInspector.get()
            val tracker = ActivityLifecycleTracker(app)
            tracker.currentActivityHolder = ContextHolder(inspector)
            lifecycleHelper = tracker
        }
    }

    fun initFromActivity(activity: Activity) {
        val app = activity.application
        initLifecycle(app)
        val inspector = AppInspector.get()
        inspector.init(activity)
    }

    /**
     * Tries to open deepLink inside the host app, then plays the item whether or not the link
     * opened, unless the session is headless. Any exception from the link attempt is logged.
     */
    fun openDeepLink(session: PageLoader, itemId: Int, deepLink: String?, playInitiator: DeepLinkCallback) {
        if (!deepLink.isNullOrBlank()) {
            runCatching {
                AppInspector.get()
                // Without a current context no intent is built and only the item playback below
                // runs.
                val ctx = AppInspector.currentContext() ?: return@runCatching false
                val uri = Uri.parse(deepLink)
                // setPackage restricts resolution to the host app's own activities.
                val viewIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                    setPackage(ctx.packageName)
                }
                // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK,
                // so this copy is used only when no activity is current.
                val freshTaskIntent = Intent(viewIntent).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // If no activity can handle the intent, nothing is started.
                if (viewIntent.resolveActivity(ctx.packageManager) != null) {
                    val activity = AppInspector.get().currentActivity()
                    if (activity != null) {
                        activity.startActivity(viewIntent)
                    } else {
                        ctx.startActivity(freshTaskIntent)
                    }
                    true
                } else false
            }.getOrElse { e ->
                SynoTorLogger.error("Failed to open deepLink: ${e.message}")
                false
            }
        }
        if (!session.isHeadless) {
            session.scope.launch {
                session.playItem(itemId, playInitiator)
            }
        }
    }

    /**
     * Closes the item on screen, on the main thread; what is queued follows.
     */
    fun dismissItem() {
        val session = currentSession ?: return
        // reset always runs on the main looper. From other threads it is posted and runs later on
        // the session captured above, even if currentSession changes in the meantime.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            session.reset()
        } else {
            Handler(Looper.getMainLooper()).post { session.reset() }
        }
    }

    fun setTenantId(id: String?) {
        // The id is cut to at most 50 characters, so a 60-character id keeps its first 50. A null
        // id removes the stored preference.
        val tenantId = id?.take(50)
        UserInfoPayload.tenantId = tenantId
        val wrapper = AppInspector.get().getContextWrapper()
        // Without a context wrapper the id is held only in memory, in UserInfoPayload.
        if (wrapper != null) {
            val editor = TemporaryUserStore.getPreferences(wrapper).edit()
            if (tenantId == null) {
                editor.remove("tenant_id")
            } else {
                editor.putString("tenant_id", tenantId)
            }
            // commit writes the preference synchronously, so the id is on disk before this method
            // returns.
            editor.commit()
        }
    }

    /**
     * If the id is unchanged, only the stored fields are rewritten. For a new id, the previous
     * source is resolved, the session is either carried over or a warning is logged, and
     * initSession restarts the session. Either way appInfo is updated, and evaluated conditions
     * are refetched when launch data exists.
     */
    fun setUserIdentity(userId: String, sourceType: UserSourceType) {
        val settingsStore = getSettingsStore()
        val session = getSessionState()
        if (userId == settingsStore.userId) {
            settingsStore.userId = userId
            settingsStore.userSourceType = sourceType
            settingsStore.setEntry(EntryItem.USER_ID, userId)
            settingsStore.setEntry(EntryItem.USER_ID_SOURCE, sourceType.toString())
        } else {
            val previousUserId = settingsStore.userId
            var previousSource = settingsStore.userSourceType
            if (previousSource == null) {
                previousSource = UserSourceType.fromValue(settingsStore.getEntry(EntryItem.USER_ID_SOURCE))
                    ?: UserSourceType.WMUserSourceTypeCache
                settingsStore.userSourceType = previousSource
            }
            val wrapper = AppInspector.get().getContextWrapper()
            // A generated id replaced by a real identifier keeps its session, except in preview mode.
            val carrySession = (if (wrapper != null) {
                !TemporaryUserStore.getPreferences(wrapper).getBoolean("preview_mode", false)
            } else {
                true
            }) && previousSource == UserSourceType.WMUserSourceTypeGenerated &&
                sourceType == UserSourceType.WMUserSourceTypeIdentifier
            settingsStore.userId = userId
            settingsStore.userSourceType = sourceType
            settingsStore.setEntry(EntryItem.USER_ID, userId)
            settingsStore.setEntry(EntryItem.USER_ID_SOURCE, sourceType.toString())
            // While customerId is empty, only the stored id and source change: no session is
            // carried over or reinitialized.
            if (settingsStore.customerId.isNotEmpty()) {
                if (carrySession) {
                    val systemGuid = settingsStore.customerId
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        // On the main thread, runBlocking moves the store work to the IO
                        // dispatcher but still blocks the caller until carryOverSession finishes.
                        runBlocking(Dispatchers.IO) {
                            settingsStore.store.carryOverSession(previousUserId, userId, systemGuid)
                        }
                    } else {
                        settingsStore.store.carryOverSession(previousUserId, userId, systemGuid)
                    }
                } else {
                    SynoTorLogger.warn(
                        "Switching from $previousUserId to $userId without carrying the session: previous source was $previousSource, incoming $sourceType"
                    )
                }
                settingsStore.initSession()
            }
        }
        val appInfo = session.appInfo
        appInfo?.userId = userId
        appInfo?.sourceType = sourceType
        // When launch data already exists, conditions are evaluated again for the new user.
        if (session.launchData != null) {
            fetchLaunchData()
        }
    }

    @Throws(JSONException::class)
    fun fetchLaunchData() {
        if (!initialized.get()) return
        val gen = generation.get()
        val session = getSessionState()
        session.dataFileJson = null
        ConditionsRepository.getEvaluatedConditions(session) { result ->
            onDataFileFetched(gen, session, result)
        }
    }

    private fun onDataFileFetched(gen: Int, session: SessionInfo, result: JSONObject?) {
        if (!isCurrentGeneration(gen)) return
        session.dataFileJson = result
    }

    /**
     * Returns without flipping `started` if start has not claimed `initialized`. `started` is set
     * before the buffers are drained, so the nested setUserAttribute calls (JVM monitors are
     * reentrant) go straight to the store.
     */
    fun restorePreStartState(context: Context) {
        synchronized(lock) {
            if (!initialized.get()) return
            started = true

            val preStartSynotorId = TemporaryUserStore.instance.getTemporaryUserId(context)
            if (preStartSynotorId != null) {
                val sourceType = UserSourceType.fromValue(TemporaryUserStore.instance.getTemporaryUserIdSource(context))
                // A stored source that fromValue cannot map falls back to Identifier.
                setUserIdentity(preStartSynotorId, sourceType ?: UserSourceType.WMUserSourceTypeIdentifier)
                TemporaryUserStore.instance.clearTemporaryUserId()
            }

            val bufferedAttributes = TemporaryUserStore.instance.getTemporaryUserAttributes()
            // A null attribute buffer is cleared, an empty one is left as it is, and a non-empty
            // one is applied and then cleared.
            if (bufferedAttributes == null) {
                TemporaryUserStore.instance.clearTemporaryUserAttributes(context)
            } else if (bufferedAttributes.isNotEmpty()) {
                for ((key, value) in bufferedAttributes) {
                    setUserAttribute(key, value)
                }
                TemporaryUserStore.instance.clearTemporaryUserAttributes(context)
            }

            runCatching {
                val prefs = TemporaryUserStore.getPreferences(context)
                val preStartLang = prefs.getString("selected_language", null)
                if (preStartLang != null) {
                    getSettingsStore().setLanguageEntry(LanguageKey.SELECTED_LANGUAGE, preStartLang)
                    // Saving null removes the buffered language after it has been promoted, so the
                    // next start does not apply it again.
                    TemporaryUserStore.saveLanguage(null)
                }
            }.onFailure { e ->
                SynoTorLogger.error("Failed to promote pre-start language: ${e.message}")
            }
        }
    }

    fun applyDataFile(gen: Int, dataFileUrl: String, cachedProtocol: Int?, previousThemeUrl: String?) {
        // Convenience overload with a no-op completion and no handler for a failed fetch.
        applyDataFile(gen, dataFileUrl, cachedProtocol, previousThemeUrl, { _ -> }, null)
    }

    fun applyDataFile(
        gen: Int,
        dataFileUrl: String,
        cachedProtocol: Int?,
        previousThemeUrl: String?,
        onComplete: (PageLoader) -> Unit,
        onPartialApply: (() -> Unit)?
    ) {
        // When both the data file URL and the theme URL match the stored entries, the session is
        // built at once without a data file. Otherwise the data file is fetched: a null result
        // calls onPartialApply, and a real result goes through fetchTheme and then applyTheme. The
        // generation is checked at every hop.
        if (!isCurrentGeneration(gen)) return
        val settingsStore = getSettingsStore()
        if (settingsStore.getEntry(EntryItem.LAST_DATA_FILE_URL) == dataFileUrl &&
            previousThemeUrl == settingsStore.getEntry(EntryItem.LAST_THEME_URL)
        ) {
            onComplete(createSession(null, cachedProtocol, settingsStore))
            return
        }
        SettingsLoader.fetchDataFile({ dataFile: JSONObject? ->
            if (isCurrentGeneration(gen)) {
                if (dataFile == null) {
                    onPartialApply?.invoke()
                } else {
                    fetchTheme(gen, previousThemeUrl, settingsStore) { theme ->
                        applyTheme(gen, dataFile, settingsStore, cachedProtocol, dataFileUrl, onComplete, theme)
                    }
                }
            }
        }, dataFileUrl)
    }

    /**
     * When a theme is present, branding colors are resolved through theme variables, and every
     * VisualDesign object is passed to the theme before ConfigResponse is built from the same
     * dataFile. The derived entries are then persisted as strings, with "" when absent. The
     * session is created, and only after that is LAST_DATA_FILE_URL stored.
     */
    private fun applyTheme(
        gen: Int,
        dataFile: JSONObject,
        settingsStore: EventDispatcher,
        cachedProtocol: Int?,
        dataFileUrl: String,
        onComplete: (PageLoader) -> Unit,
        theme: ThemeMapper?
    ) {
        if (!isCurrentGeneration(gen)) return
        if (theme != null) {
            val parsed = BrandingParser.parseBranding(dataFile.optJSONObject("SiteConfig"))
            theme.branding = if (parsed != null) {
                MenuBranding(
                    theme.lookupVariable(parsed.primaryColor),
                    theme.lookupVariable(parsed.secondaryColor),
                    theme.lookupVariable(parsed.bubbleColor),
                    theme.lookupVariable(parsed.completeTaskBadgeColor),
                    theme.lookupVariable(parsed.incompleteTaskBadgeColor),
                    theme.lookupVariable(parsed.headerLogoBgColor),
                    theme.lookupVariable(parsed.textMainColor),
                    theme.lookupVariable(parsed.textFooterColor),
                    theme.lookupVariable(parsed.neutralBgColor),
                    theme.lookupVariable(parsed.neutralCardColor),
                    theme.lookupVariable(parsed.neutralFooterColor),
                    parsed.showLogo,
                    parsed.useDefaultBannerLogo,
                    parsed.useDefaultHeaderLogo,
                    parsed.welcomeTitle,
                    parsed.welcomeSubtitle,
                    parsed.welcomeButton,
                    parsed.titleCaption,
                    parsed.headerLogoUrl,
                    parsed.showHeaderBubbles,
                    parsed.stylingOption
                )
            } else {
                null
            }
            // Covers each object entry of the three arrays. Missing arrays, entries that are not
            // objects and entries without VisualDesign are skipped.
            for (key in listOf("ShoutOuts", "Launchers", "Surveys")) {
                val items = dataFile.optJSONArray(key)
                if (items != null) {
                    for (i in 0 until items.length()) {
                        val item = items.optJSONObject(i)
                        if (item != null) {
                            val visualDesign = item.optJSONObject("VisualDesign")
                            if (visualDesign != null) {
                                theme.fixVisualDesign(visualDesign)
                            }
                        }
                    }
                }
            }
            val solutions = dataFile.optJSONArray("BusinessSolutions")
            if (solutions != null) {
                for (i in 0 until solutions.length()) {
                    val solution = solutions.optJSONObject(i)
                    if (solution != null) {
                        val flow = solution.optJSONObject("Flow")
                        if (flow != null) {
                            val nodes = flow.optJSONObject("Nodes")
                            if (nodes != null) {
                                val nodeKeys = nodes.keys()
                                while (nodeKeys.hasNext()) {
                                    // Nodes that are not objects, or that have no UIElements
                                    // array, are skipped.
                                    val node = nodes.optJSONObject(nodeKeys.next()) ?: continue
                                    val uiElements = node.optJSONArray("UIElements") ?: continue
                                    for (j in 0 until uiElements.length()) {
                                        val uiElement = uiElements.optJSONObject(j)
                                        if (uiElement != null) {
                                            val visualDesign = uiElement.optJSONObject("VisualDesign")
                                            if (visualDesign != null) {
                                                theme.fixVisualDesign(visualDesign)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Without a theme, branding is parsed directly from SiteConfig with no variable lookup.
        // With a theme, the resolved branding is used; if SiteConfig is unparsable, that is null
        // and the reparse is null as well.
        val siteConfig = theme?.branding ?: BrandingParser.parseBranding(dataFile.optJSONObject("SiteConfig"))
        // The primary color comes only from theme variables, and "" is stored when there is no
        // theme or no such variable.
        val primaryColor = if (theme != null) theme.variables["colors_primary_main"] else null
        try {
            settingsStore.setEntry(EntryItem.THEME_PRIMARY_COLOR, primaryColor ?: "")
        } catch (e: Exception) {
            SynoTorLogger.error(e.message)
        }
        // The JSON mirrors the MenuBranding fields under the same names and is stored as one
        // string.
        val brandingJson = if (siteConfig != null) {
            JSONObject().apply {
                put("primaryColor", siteConfig.primaryColor)
                put("secondaryColor", siteConfig.secondaryColor)
                put("bubbleColor", siteConfig.bubbleColor)
                put("completeTaskBadgeColor", siteConfig.completeTaskBadgeColor)
                put("incompleteTaskBadgeColor", siteConfig.incompleteTaskBadgeColor)
                put("headerLogoBgColor", siteConfig.headerLogoBgColor)
                put("textMainColor", siteConfig.textMainColor)
                put("textFooterColor", siteConfig.textFooterColor)
                put("neutralBgColor", siteConfig.neutralBgColor)
                put("neutralCardColor", siteConfig.neutralCardColor)
                put("neutralFooterColor", siteConfig.neutralFooterColor)
                put("showLogo", siteConfig.showLogo)
                put("useDefaultBannerLogo", siteConfig.useDefaultBannerLogo)
                put("useDefaultHeaderLogo", siteConfig.useDefaultHeaderLogo)
                put("welcomeTitle", siteConfig.welcomeTitle)
                put("welcomeSubtitle", siteConfig.welcomeSubtitle)
                put("welcomeButton", siteConfig.welcomeButton)
                put("titleCaption", siteConfig.titleCaption)
                put("headerLogoUrl", siteConfig.headerLogoUrl)
                put("showHeaderBubbles", siteConfig.showHeaderBubbles)
                put("stylingOption", siteConfig.stylingOption)
            }.toString()
        } else {
            null
        }
        try {
            settingsStore.setEntry(EntryItem.BRANDING_JSON, brandingJson ?: "")
        } catch (e: Exception) {
            SynoTorLogger.error(e.message)
        }
        val dataFileModel = ConfigResponse(dataFile)
        val onboarding = dataFileModel.todoListSettings
        // The keys differ slightly from the model: strikeOutCompleted is stored as
        // strikeOutCompletedTasks, and activateCondition is added only when present.
        val onboardingJson = if (onboarding != null) {
            val json = JSONObject()
            json.put("isActive", onboarding.enabled)
            json.put("showOnlyTasksTab", onboarding.showOnlyTasksTab)
            json.put("strikeOutCompletedTasks", onboarding.strikeOutCompleted)
            json.put("allowPlayAfterCompletion", onboarding.allowPlayAfterCompletion)
            val condition = onboarding.activateCondition
            if (condition != null) {
                json.put("activateCondition", condition.toJson())
            }
            json.toString()
        } else {
            null
        }
        try {
            settingsStore.setEntry(EntryItem.ONBOARDING_SETTINGS_JSON, onboardingJson ?: "")
        } catch (e: Exception) {
            SynoTorLogger.error(e.message)
        }
        val session = createSession(dataFileModel, cachedProtocol, settingsStore)
        try {
            settingsStore.setEntry(EntryItem.LAST_DATA_FILE_URL, dataFileUrl)
        } catch (e: Exception) {
            SynoTorLogger.error(e.message)
        }
        onComplete(session)
    }

    /**
     * A null url answers null synchronously. Otherwise the request runs over HTTP, and
     * LAST_THEME_URL is stored only on success. If the generation has changed by the time the
     * response arrives, onLoaded is never called.
     */
    fun fetchTheme(
        selectedGen: Int,
        url: String?,
        settingsStore: EventDispatcher,
        onLoaded: (ThemeMapper?) -> Unit
    ) {
        if (url == null) {
            onLoaded(null)
            return
        }
        val request = Request.Builder().url(url)

        HttpHelper.enqueueRequest(request, emptyMap()) { text: String?, success: Boolean ->
            if (isCurrentGeneration(selectedGen)) {
                val theme = if (success && text != null) {
                    try {
                        settingsStore.setEntry(EntryItem.LAST_THEME_URL, url)
                    } catch (e: Exception) {
                        SynoTorLogger.error(e.message)
                    }
                    ThemeMapper(text)
                } else {
                    null
                }
                onLoaded(theme)
            }
        }
    }

    /**
     * The new PageLoader becomes currentSession before any work is scheduled. Stopping started
     * items and running initiators are launched only when their lists, read under session.lock,
     * are non-empty. The sampling loop starts only if it is not already active, and a pending deep
     * link is consumed here.
     */
    fun createSession(
        dataFile: ConfigResponse?,
        capping: Int?,
        settingsStore: EventDispatcher
    ): PageLoader {
        val session = PageLoader(dataFile, capping, settingsStore, getSessionState())
        currentSession = session
        val noStartedItems = synchronized(session.lock) { session.startedItems.isEmpty() }
        if (!noStartedItems) {
            session.startedItemsJob = session.scope.launch { session.stopStartedItems() }
        }
        val noInitiators = synchronized(session.lock) { session.pendingInitiators.isEmpty() }
        if (!noInitiators) {
            session.initiatorsJob = session.scope.launch { session.runInitiators() }
        }
        val history = session.playHistory
        if (history != null) {
            val samplingJob = history.samplingJob
            if (samplingJob == null || !samplingJob.isActive) {
                history.samplingJob = history.scope.launch { history.runRefreshLoop() }
                SynoTorLogger.debug("WMRuleBasedTrackedEventManager: Sampling started.")
            }
        }
        val entry = pendingLaunch
        if (entry != null) {
            val current = currentSession
            if (current != null) {
                pendingLaunch = null
                openDeepLink(current, entry.itemId, entry.deepLink, entry.playInitiator)
                return session
            }
        }
        return session
    }

    @Throws(JSONException::class)
    fun loadSettingsConfig(gen: Int, url: String, onLoaded: (SettingsConfig?) -> Unit) {
        // Stored settings are reused only when the stored URL equals url and the stored JSON
        // parses. A JSONException from that parse propagates to the caller.
        if (!isCurrentGeneration(gen)) return
        val settingsStore = getSettingsStore()
        val cachedUrl = settingsStore.getEntry(EntryItem.LAST_CONFIG_URL)
        val cachedJson = settingsStore.getEntry(EntryItem.LAST_CONFIG_JSON)
        val cached = if (cachedJson != null) JSONObject(cachedJson) else null
        if (cachedUrl == url && cached != null) {
            val jsonSettings = cached.optJSONObject("JSONSettings")
            // A cached entry without a JSONSettings object yields null, without any fetch.
            onLoaded(if (jsonSettings != null) RemoteConfigParser.parseRemoteConfig(jsonSettings) else null)
            return
        }
        SettingsLoader.fetchJsonSettings({ config: SettingsConfig? ->
            onConfigLoaded(gen, onLoaded, settingsStore, url, config)
        }, url)
    }

    private fun onConfigLoaded(
        gen: Int,
        onLanguageLoaded: ((SettingsConfig?) -> Unit),
        settingsStore: EventDispatcher,
        url: String,
        config: SettingsConfig?,
    ) {
        // The URL and JSON are persisted only for a non-null config, but null is still forwarded,
        // so the caller always gets an answer within the same generation.
        if (!isCurrentGeneration(gen)) return
        if (config != null) {
            try {
                settingsStore.setEntry(EntryItem.LAST_CONFIG_URL, url)
            } catch (e: Exception) {
                SynoTorLogger.error(e.message)
            }
            val cached = config.toJson()
            try {
                settingsStore.setEntry(EntryItem.LAST_CONFIG_JSON, cached.toString())
            } catch (e: Exception) {
                SynoTorLogger.error(e.message)
            }
        }
        onLanguageLoaded(config)
    }

    /**
     * Before start, the choice is only buffered. After start, it is persisted and, if a base URL
     * is known, the data file is reloaded. For example, with current "en" and base "data.json",
     * calling setLanguage("fr") builds the fallback ("en", "data_en.json") and reloads
     * "data_fr.json". Exceptions are logged, never thrown.
     */
    fun setLanguage(language: String) {
        try {
            synchronized(lock) {
                if (!started) {
                    TemporaryUserStore.saveLanguage(language)
                    return
                }
                getSettingsStore().setLanguageEntry(LanguageKey.SELECTED_LANGUAGE, language)
            }
            val lang = defaultDataFileUrl
            if (lang != null) {
                val session = getSessionState()
                val code = session.currentLanguage.shortName
                // The fallback is built before selectLanguage changes currentLanguage, so it
                // captures the language in effect before this call.
                val fallback = LanguageReloadFallback(
                    language = code,
                    dataFileUrl = if (!code.isNullOrEmpty()) buildLocalizedDataFileUrl(lang, code) else lang,
                )
                // An empty code resets to the default Language and reloads the base URL, but only
                // if a language was selected before.
                if (language.isEmpty()) {
                    if (session.currentLanguage.shortName.isNotEmpty()) {
                        session.currentLanguage = Language()
                        LocaleResources.lastLocale = null
                        LocaleResources.cachedResources = null
                        reloadWithLanguage(lang, fallback)
                        return
                    }
                } else if (selectLanguage(language)) {
                    reloadWithLanguage(buildLocalizedDataFileUrl(lang, language), fallback)
                }
            }
        } catch (e: Exception) {
            SynoTorLogger.error("setLanguage failed: ${e.message}")
        }
    }

    fun reloadWithLanguage(dataFileUrl: String, fallback: LanguageReloadFallback?) {
        // The fallback is used only while a menu exists. Without a menu, a failed fetch calls no
        // applyLanguage, and completion does not refresh the menu.
        val activeFallback = if (PromotionViewFactory.hasMenu()) fallback else null

        val useFallback = activeFallback != null

        if (useFallback) {
            val menuModel = PromotionState.menuModel
            if (menuModel != null) {
                // The menu's search is cleared and it is marked refreshing while the new data file
                // loads.
                val menuState = menuModel.state
                menuState.value = menuState.value.copy(
                    isSearching = false,
                    searchQuery = "",
                    searchResults = emptyList(),
                    isRefreshing = true
                )
            }
        }

        val session = currentSession
        session?.disposeOnReset(useFallback)

        currentSession = null

        // The generation is read here, not incremented, so the reload shares the generation of the
        // session it replaces. A later stop or startSession still cancels it.
        val gen = generation.get()
        val onApply: (() -> Unit)? = if (activeFallback != null) {
            { applyLanguage(gen, activeFallback) }
        } else {
            null
        }

        val cachedProtocol = getSessionState().settingsConfig?.appConfig?.capping?.let {
            if (it < 0) null else it
        }

        val settingsStore = getSettingsStore()
        applyDataFile(
            gen,
            dataFileUrl,
            cachedProtocol,
            settingsStore.getEntry(EntryItem.LAST_THEME_URL),
            { s -> if (useFallback) s.menu.refresh() },
            onApply
        )
    }

    /**
     * Inserts "_code" before the last dot. For example, ("data.json", "fr") gives "data_fr.json",
     * and ("data", "fr") gives "data_fr". lastIndexOf looks at the whole string, not only the
     * final path segment.
     */
    fun buildLocalizedDataFileUrl(dataFileUrl: String, languageCode: String): String {
        val dotIndex = dataFileUrl.lastIndexOf('.')
        return if (dotIndex == -1) {
            "${dataFileUrl}_${languageCode}"
        } else {
            val base = dataFileUrl.substring(0, dotIndex)
            val extension = dataFileUrl.substring(dotIndex)
            "${base}_${languageCode}${extension}"
        }
    }

    fun trackEvent(eventName: String, parameters: Map<String, Any>?) {
        // Events sent before start are logged and dropped.
        if (!initialized.get()) {
            SynoTorLogger.error("SynoTor SDK is not started. Call .start() before sending events.")
            return
        }

        // Work on the main thread is handed to TaskExecutor, which calls this method again off the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TaskExecutor.executeParallel {
                trackEvent(eventName, parameters)
            }
            return
        }

        val settingsStore = getSettingsStore()
        val sessionState = getSessionState()
        val element = if (Looper.myLooper() == Looper.getMainLooper()) {
            runBlocking(Dispatchers.IO) {
                settingsStore.store.findElement(eventName)
            }
        } else {
            settingsStore.store.findElement(eventName)
        }
        // Names with no matching stored element are dropped without logging. A match queues an
        // engaged-element event and updates the session with the element's experienceId.
        if (element != null) {
            val experienceId = element.experienceId
            val eventParam = ActionEventPayload(AppTypeSurvey.WMEventTypeEngagedElement, null)
            eventParam.objectId = experienceId.toString()
            eventParam.ownerName = "Site-Wide"
            eventParam.objectName = eventName
            eventParam.objectData = parameters
            eventParam.ownerType = "engagedElementsSet"
            eventParam.type = "engagedElement"
            EventManager.enqueue(EventPayloadBuilder(AnalyticsEventType.WMEventTypeEngagedElement, eventParam))
            settingsStore.updateSession(element.experienceId, sessionState.sessionId)
        }
    }
}
