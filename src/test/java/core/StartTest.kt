/*
 * Drives SynoTorSDK as a host app would, against a MockWebServer whose dispatcher answers
 * settings, config, data, theme and event requests. The settings reply points every other URL back
 * at the same server. Tests start the SDK, re-run the settings fetch through
 * SynotorCommon.configFetcher and wait on shared state such as SynotorCommon.currentSession,
 * because fetches and store writes finish off the test thread. paths and bodies record what the
 * SDK asked for and posted, and dataFile can be swapped before a start. tearDown stops the SDK and
 * unloads WMDI, so each test begins with nothing started.
 */
package core

import android.app.Activity
import android.content.ComponentCallbacks2
import android.os.Looper
import androidx.activity.ComponentActivity
import app.cache.SessionInfo
import app.event.ActionEventPayload
import app.event.AppTypeSurvey
import app.interaction.EntryItem
import app.report.AnalyticsEventType
import app.report.EventManager
import app.report.EventPayloadBuilder
import app.synotor.start.SynoTorStarter
import com.synotor.api.SynoTorEventUserVarsKey
import com.synotor.api.SynoTorStartOptions
import com.synotor.api.SynotorDataCenter
import com.synotor.api.analytics.WMAnalyticsListener
import com.synotor.api.info.WMItemInfo
import com.synotor.api.info.WMItemInfoListener
import com.synotor.common.di.WMDI
import com.synotor.sdk.SynoTorSDK
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stubs.DeviceKeyStore
import stubs.StubServer
import synotor.config.SettingsLoader
import synotor.core.IntWrapper
import synotor.core.SynotorCommon
import synotor.locale.LocaleManager
import java.io.File
import java.security.Security
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The start path as the host drives it. The settings host of a data center is fixed (https), so
 * after SynoTorSDK.start the settings fetch is run again against the stub through the same
 * LocaleManager that start builds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class StartTest {
    private val server = MockWebServer()
    /**
     * CopyOnWriteArrayList because the dispatcher appends from the server's threads while the test
     * thread reads; paths keeps arrival order.
     */
    private val paths = CopyOnWriteArrayList<String>()
    private val bodies = CopyOnWriteArrayList<String>()
    private lateinit var host: ActivityController<Activity>
    private lateinit var activity: Activity
    /**
     * A var so a test can replace what both data file paths serve before it starts the SDK; the
     * default has empty item lists.
     */
    private var dataFile =
        """{"SiteConfig":{"Settings":{"branding":{"primaryColor":"#0055FF"}}},"Launchers":[],"ShoutOuts":[],"Surveys":[],"BusinessSolutions":[]}"""

    /**
     * Absolute URL of a path on the mock server, used both inside the settings reply and in
     * asserts.
     */
    private fun url(path: String) = server.url(path).toString()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The query string is cut off so requests match by path alone, and every request
                // is recorded before it is answered.
                val path = request.path!!.substringBefore('?')
                paths.add(path)
                // The settings reply names the event server with no trailing slash (events then
                // arrive at /ev/event/postEvent), the config, theme and data URLs, account acc-1
                // and French for the data file; unknown paths get 404.
                return when (path) {
                    "/settings.json" -> MockResponse().setBody(
                        JSONObject()
                            .put("EventServer", url("/ev").removeSuffix("/"))
                            .put("SynoTorConfigFile", url("/config.json"))
                            .put("ThemeFiles", JSONObject().put("default", url("/theme.css")))
                            .put("AccountId", "acc-1")
                            .put("DataFiles", org.json.JSONArray().put(JSONObject().put("url", url("/data.json"))
                                .put("languages", org.json.JSONArray().put(JSONObject().put("shortName", "fr")))))
                            .toString()
                    )
                    "/config.json" -> MockResponse().setBody(
                        """{"JSONSettings":{"production":{"sdkEnabled":true},"appConfig":{"capping":3}}}"""
                    )
                    "/data.json" -> MockResponse().setBody(dataFile)
                    "/data_fr.json" -> MockResponse().setBody(dataFile)
                    "/theme.css" -> MockResponse().setBody("body { color: #000; }")
                    "/ev/event/postEvent" -> {
                        // Only event posts keep their bodies; readUtf8 consumes the request
                        // buffer, so it is read once, here.
                        bodies.add(request.body.readUtf8())
                        MockResponse()
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        // setup() takes the activity through create, start and resume, so every test has a live
        // host.
        host = Robolectric.buildActivity(Activity::class.java).setup()
        activity = host.get()
    }

    @After
    fun tearDown() {
        // Clears the started state; without it the next test's start would be refused as a second
        // start, as onlyOneStartAtATimeAndStopAllowsANewOne shows.
        SynoTorSDK.stop()
        WMDI.unload()
        // A fetch the stopped SDK left open may outlast the server's 5 s wait for its threads
        runCatching { server.shutdown() }
    }

    /**
     * start fetches from the data center's fixed host, so initialize repeats the settings fetch
     * against the mock server; initialized must already be true when start returns, or no fetcher
     * exists to call.
     */
    private fun startAgainstStub() {
        SynoTorSDK.start(activity, SynoTorStartOptions("guid-1", "Production", SynotorDataCenter.us01))
        assertTrue(SynotorCommon.initialized.get())
        SynotorCommon.configFetcher!!.initialize(url("/settings.json"), "Production", null)
    }

    @Test
    fun startFromActivityFetchesEverythingAndBuildsASession() {
        // Asked for before any start, the item is kept as a pending launch rather than dropped.
        SynoTorSDK.startItemByID(42)
        assertNotNull(SynotorCommon.pendingLaunch)

        startAgainstStub()
        waitFor("session") { SynotorCommon.currentSession != null }

        // Checks the first four requests in order: settings, config, data, theme; later ones such
        // as event posts are not checked.
        assertEquals(listOf("/settings.json", "/config.json", "/data.json", "/theme.css"), paths.take(4))
        val state: SessionInfo = SynotorCommon.getSessionState()
        assertEquals("guid-1", state.systemGuid)
        assertEquals("acc-1", state.locale)
        // Capping 3 comes from appConfig in the /config.json reply.
        assertEquals(3, state.settingsConfig!!.appConfig!!.capping)
        // The store writes off the main thread.
        waitFor("data file url") { SynotorCommon.getSettingsStore().getEntry(EntryItem.LAST_DATA_FILE_URL) != null }
        assertEquals(url("/data.json"), SynotorCommon.getSettingsStore().getEntry(EntryItem.LAST_DATA_FILE_URL))
        // The item asked for before the session existed is taken by the first session.
        assertNull(SynotorCommon.pendingLaunch)
    }

    @Test
    fun startFromApplicationAndRestartBuildNewSessions() {
        // Started from the Application rather than an activity; the settings fetch is then re-run
        // just as startAgainstStub does.
        SynoTorSDK.start(activity.application, SynoTorStartOptions("guid-1", "Production", SynotorDataCenter.us01))
        SynotorCommon.configFetcher!!.initialize(url("/settings.json"), "Production", null)
        waitFor("session") { SynotorCommon.currentSession != null }

        // generation counts starts; restart must raise it, keep the SDK initialized and drop the
        // session until a fresh initialize builds the next one.
        val gen = SynotorCommon.generation.get()
        SynoTorSDK.restart()
        assertTrue(SynotorCommon.initialized.get())
        assertTrue(SynotorCommon.generation.get() > gen)
        assertNull(SynotorCommon.currentSession)
        SynotorCommon.configFetcher!!.initialize(url("/settings.json"), "Production", null)
        waitFor("second session") { SynotorCommon.currentSession != null }
    }

    /** The classes that read the session clock (System.currentTimeMillis) read Robolectric's, which the test moves on. */
    @Test
    @Config(instrumentedPackages = ["app.interaction.EventDispatcher", "app.inspector.ActivityLifecycleTracker", "synotor.core.SynotorCommon"])
    fun aSessionTwelveHoursOldIsRenewedOnceWhenTheAppComesBack() {
        // The same SessionInfo object is read before and after, so renewal must update it in place
        // for the asserts to see a new id.
        startAgainstStub()
        val state = SynotorCommon.getSessionState()
        val first = state.sessionId
        val firstStart = state.sessionStartTime
        val count = SynotorCommon.getSettingsStore().sessionCount

        // Stopping the activity and sending TRIM_MEMORY_UI_HIDDEN together put the app in the
        // background.
        host.pause().stop()
        activity.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        // Moves Robolectric's clock, which the packages named in @Config read in place of the
        // system clock.
        ShadowSystemClock.advanceBy(Duration.ofHours(12))
        // Bringing the activity back is what triggers the renewal.
        host.restart().resume()

        assertNotEquals(first, state.sessionId)
        assertTrue(state.sessionStartTime >= firstStart + Duration.ofHours(12).toMillis())
        // sessionCount rises by exactly one, so the return renews once and not once per lifecycle
        // callback.
        assertEquals(count + 1, SynotorCommon.getSettingsStore().sessionCount)
    }

    @Test
    fun variablesGoToTheStoreOnceStarted() {
        startAgainstStub()
        // Once started, setVariable writes straight into the store's properties, and setting null
        // removes the key.
        SynoTorSDK.setVariable("plan", "gold")
        assertEquals("gold", SynotorCommon.getSettingsStore().properties["plan"])
        SynoTorSDK.setVariable("plan", null)
        assertNull(SynotorCommon.getSettingsStore().properties["plan"])
    }

    @Test
    fun itemsWhoseRulesPassStartByThemselvesAndDismissItemClosesThem() {
        // The sample content's shout-out (id 20) has no display rules; a second one (21) waits behind it.
        val sample = JSONObject(java.io.File("stubs/content/data.json").readText())
        // Copies the first shout-out with Id 21, so two items with the same rules compete and the
        // second has to wait.
        sample.getJSONArray("ShoutOuts").let { it.put(JSONObject(it.getJSONObject(0).toString()).put("Id", 21)) }
        dataFile = sample.toString()
        val presented = CopyOnWriteArrayList<String>()
        val dismissed = CopyOnWriteArrayList<String>()
        startAgainstStub()
        SynoTorSDK.setItemInfoListener(object : WMItemInfoListener {
            override fun onItemPresented(info: WMItemInfo) { presented.add(info.experienceId) }
            override fun onItemDismissed(info: WMItemInfo) { dismissed.add(info.experienceId) }
            override fun onItemAction(info: WMItemInfo, params: Map<String?, String?>?) {}
        })
        waitFor("session") { SynotorCommon.currentSession != null }
        // Id 20 is presented without any call from the test, since nothing in its rules holds it
        // back.
        waitFor("shout-out shown") { presented.contains("20") }

        // Closing the shown item is what lets the queued 21 be presented.
        SynoTorSDK.dismissItem()
        waitFor("shout-out closed") { dismissed.contains("20") }
        waitFor("the queued shout-out shown") { presented.contains("21") }
    }

    @Test
    fun startItemByIdOverAShownShoutOutReplacesIt() {
        // A host activity with a lifecycle, as hosts have: its views leave only on the main thread.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The item played by id is read back from the store, which encrypts with a device key.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(DeviceKeyStore())
        // The sample content holds shout-out 20 and item 30, played below by id.
        dataFile = java.io.File("stubs/content/data.json").readText()
        val presented = CopyOnWriteArrayList<String>()
        startAgainstStub()
        SynoTorSDK.setItemInfoListener(object : WMItemInfoListener {
            override fun onItemPresented(info: WMItemInfo) { presented.add(info.experienceId) }
            override fun onItemDismissed(info: WMItemInfo) {}
            override fun onItemAction(info: WMItemInfo, params: Map<String?, String?>?) {}
        })
        waitFor("session") { SynotorCommon.currentSession != null }
        waitFor("shout-out shown") { presented.contains("20") }
        // Keeps the running shout-out's overlay layout so it can be checked after the survey
        // replaces it.
        val shoutOut = SynotorCommon.currentSession!!.scheduler.currentRunner!!.overlayLayout!!

        // The session plays the survey off the main thread; the shout-out still closes on it.
        SynoTorSDK.startItemByID(30)
        waitFor("survey shown") { presented.contains("30") }
        // Two seconds of main-looper time let the close that was posted to the main thread run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(shoutOut.isAttachedToWindow)
    }

    @Test
    fun sendEventReportsOnlyTrackedElements() {
        // Only the element named checkout, Id 5, is tracked.
        dataFile = """{"TrackedElements2":[{"Id":5,"Name":"checkout"}],"Launchers":[],"ShoutOuts":[]}"""
        startAgainstStub()
        waitFor("session") { SynotorCommon.currentSession != null }

        // The untracked name posts nothing, so bodies.single() below also proves it was dropped.
        SynoTorSDK.sendEvent("unknown")
        SynoTorSDK.sendEvent("checkout", mapOf("sum" to 3))
        waitFor("event") { bodies.isNotEmpty() }
        val event = JSONObject(bodies.single())
        assertEquals("engagedElement", event.getString("type"))
        // The element's Id goes out as oId and the given map as oData.
        assertEquals(5, event.getJSONObject("data").getInt("oId"))
        assertEquals(3, event.getJSONObject("data").getJSONObject("oData").getInt("sum"))
    }

    @Test
    fun setLanguageReloadsTheLocalizedDataFile() {
        startAgainstStub()
        waitFor("session") { SynotorCommon.currentSession != null }

        // fr is listed for the data file, so the localized file is fetched (the name gains _fr
        // before .json) and a new session is built.
        SynoTorSDK.setLanguage("fr")
        waitFor("localized data file") { paths.contains("/data_fr.json") }
        waitFor("session in french") { SynotorCommon.currentSession != null }
        assertEquals("fr", SynotorCommon.getSessionState().currentLanguage.shortName)
        // The choice is stored under SELECTED_LANGUAGE as well as set on the session.
        assertEquals("fr", SynotorCommon.getSettingsStore().get(app.interaction.LanguageKey.SELECTED_LANGUAGE))
        // A language the settings don't list changes nothing.
        SynoTorSDK.setLanguage("de")
        assertEquals("fr", SynotorCommon.getSessionState().currentLanguage.shortName)
    }

    @Test
    fun onlyOneStartAtATimeAndStopAllowsANewOne() {
        startAgainstStub()
        // A second start while one runs is ignored: the fetcher object and the session's guid stay
        // those of the first start.
        val first = SynotorCommon.configFetcher
        SynoTorSDK.start(activity, SynoTorStartOptions("other"))
        assertSame(first, SynotorCommon.configFetcher)
        assertEquals("guid-1", SynotorCommon.getSessionState().systemGuid)

        SynoTorSDK.stop()
        assertFalse(SynotorCommon.initialized.get())
        assertNull(SynotorCommon.currentSession)
        // After stop a new start takes effect at once; the session state holds guid-2 before any
        // fetch.
        SynoTorSDK.start(activity, SynoTorStartOptions("guid-2", "Production", SynotorDataCenter.us01))
        assertEquals("guid-2", SynotorCommon.getSessionState().systemGuid)
    }

    @Test
    fun settingsResponsesThatHoldNoJsonGiveNull() {
        val results = ArrayList<Any?>()
        // Each parser reports a body it can't read by calling back with null: an empty body, an
        // HTML page and broken JSON.
        SettingsLoader.parseConfig({ results.add(it) }, "", true)
        SettingsLoader.parseJsonSettings({ results.add(it) }, "<html>error</html>", true)
        SettingsLoader.handleDataFileResponse(url("/data.json"), { results.add(it) }, "{oops", true)
        // Read right after the calls with no waiting, so each call answered once and before
        // returning.
        assertEquals(listOf(null, null, null), results)
    }

    @Test
    fun settingsOfAnOlderGenerationAreDropped() {
        // No initialize follows this start, so the stale fetcher below is the only one talking to
        // the mock server.
        SynoTorSDK.start(activity, SynoTorStartOptions("guid-1", "Production", SynotorDataCenter.us01))
        // Built with the generation one below the current one, as a fetcher left from an earlier
        // start would be.
        val stale = LocaleManager(SynotorCommon.getSessionState(), IntWrapper(SynotorCommon.generation.get() - 1))
        stale.initialize(url("/settings.json"), "Production", null)
        waitFor("settings request") { paths.contains("/settings.json") }
        // The sleep and main-looper idle give the settings reply time to be handled; then no
        // config request and no session show the reply was dropped.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(paths.contains("/config.json"))
        assertNull(SynotorCommon.currentSession)
    }

    @Test
    fun eventsCarryTenantUserVarsAndReachTheListener() {
        val heard = CopyOnWriteArrayList<String>()
        startAgainstStub()
        waitFor("session") { SynotorCommon.currentSession != null }
        SynoTorSDK.setAnalyticsListener(object : WMAnalyticsListener {
            override fun onSendAnalyticsEvent(eventType: String, payload: JSONObject) {
                heard.add(eventType)
            }
        })
        // A 60-character tenant id is cut to its first 50 characters in the event.
        SynoTorSDK.setTenantId("t".repeat(60))
        SynoTorSDK.setEventUserVars(mapOf(SynoTorEventUserVarsKey.ROLE to "admin"))

        // A click event is queued directly, with no UI involved.
        EventManager.enqueue(
            EventPayloadBuilder(AnalyticsEventType.WMEventTypeClick, ActionEventPayload(AppTypeSurvey.WMEventAppTypeLauncher, null))
        )
        waitFor("event") { bodies.isNotEmpty() }
        // The wm block carries the tenant id, the user vars keyed by the role key's name, and the
        // settings' AccountId as msaId.
        val wm = JSONObject(bodies[0]).getJSONObject("wm")
        assertEquals("t".repeat(50), wm.getString("tenantId"))
        assertEquals("admin", wm.getJSONObject("userVars").getString("role"))
        assertEquals("acc-1", wm.getString("msaId"))
        waitFor("listener") { heard.isNotEmpty() }
        // The listener hears the event type as the string click.
        assertEquals("click", heard[0])
    }

    /** A sandbox of its own (another instrumented package makes one): SdkLogger reads the setting when first used. */
    @Test
    @Config(sdk = [35], instrumentedPackages = ["app.logging"])
    fun remoteLogsSetBeforeStartArePostedToTheLogHost() {
        // The remote-log flag goes into the bootstrap preferences before start; commit writes it
        // at once.
        activity.getSharedPreferences("synotor_bootstrap", 0).edit().putBoolean("data_dog_logs", true).commit()
        // The log host is fixed (https): it reaches the stub server through the https proxy properties.
        val stub = StubServer(File("stubs/content")).start().install(File("target/stub-trust.p12"))
        try {
            SynoTorSDK.start(activity, SynoTorStartOptions("guid-1", "Production", SynotorDataCenter.us01))
            // start alone produces the log line; no settings fetch is re-run here.
            waitFor("log line") { stub.requests.any { it.host == "ec.logs.example" && it.path == "/event/log" } }
            val line = JSONObject(stub.requests.first { it.host == "ec.logs.example" }.body)
            assertEquals("info", line.getString("level"))
            assertEquals("App Inspector Started", line.getString("message"))
            // osVersion is the SDK level 35 the test runs on.
            assertEquals("35", line.getJSONObject("attributes").getJSONObject("deviceInfo").getString("osVersion"))
        } finally {
            stub.shutdown()
            // Clears the proxy host property so later tests don't send https through a stopped
            // server.
            System.clearProperty("https.proxyHost")
        }
    }

    @Test
    fun userIdBeforeStartIsReplayedIntoTheStore() {
        // Before any start, the user id can't reach a store yet.
        SynoTorSDK.setUserId("user-7")
        assertFalse(SynoTorStarter.started.get())
        SynoTorSDK.start(activity, SynoTorStartOptions("guid-1", "Production", SynotorDataCenter.us01))
        // start writes the earlier id both into the store and into the session's app info.
        assertEquals("user-7", SynotorCommon.getSettingsStore().userId)
        assertEquals("user-7", SynotorCommon.getSessionState().appInfo!!.endUserId)
    }
}
