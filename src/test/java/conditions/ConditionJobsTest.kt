/*
 * Checks four jobs that each write a process-wide singleton. The permalink router fills
 * SynotorCommon.pendingLaunch, and a custom trigger is evaluated on the main looper.
 * ItemInfoNotifier hands a presented item to a registered listener, and ConditionsRepository posts
 * to a local HttpServer and returns its JSON. Since those singletons outlive a test, tearDown
 * resets them after each one so no test sees state left by another.
 */
package conditions

import app.cache.AppInfo
import app.cache.SessionInfo
import app.condition.CustomTriggerCondition
import app.conditions.ConditionsRepository
import app.di.AppModules
import app.event.DeepLinkCallback
import app.gesture.DelayedActionState
import app.model3.Experience
import app.synotor.info.ItemInfoNotifier
import app.util.sync.PermalinkRouter
import com.sun.net.httpserver.HttpServer
import com.synotor.api.info.WMItemInfo
import com.synotor.api.info.WMItemInfoListener
import com.synotor.common.di.WMDI
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import synotor.core.PendingStartItem
import synotor.core.SynotorCommon

/**
 * The other jobs that run on the condition engine: permalinks, custom step triggers, the item
 * info listener and the server's evaluated conditions.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ConditionJobsTest {

    /**
     * Runs after every test whatever it touched, since JUnit fixes no order among tests and a
     * pending launch or listener left behind would change what the next test reads.
     */
    @After
    fun tearDown() {
        SynotorCommon.pendingLaunch = null
        ItemInfoNotifier.listenerRef.set(null)
        ItemInfoNotifier.service = null
        // Undoes WMDI.ensureStarted from itemInfoListenerHearsPresentedItem so the next test that
        // needs the container starts its own.
        WMDI.unload()
    }

    @Test
    fun permalinkStartItemWaitsForSession() {
        // Neither of these two links is taken: the first names another guid in its scheme, and the
        // second carries version 2.0.
        PermalinkRouter.dispatchPermalink("com.synotor.api.other://1.0/start_item?item_id=1", "guid")
        PermalinkRouter.dispatchPermalink("com.synotor.api.guid://2.0/start_item?item_id=1", "guid")
        // A malformed escape: the link is ignored.
        PermalinkRouter.dispatchPermalink("com.synotor.api.guid://1.0/start_item?item_id=1&redirect=%E", "guid")
        // Rejected links write nothing, so pendingLaunch is still the null that tearDown leaves.
        assertNull(SynotorCommon.pendingLaunch)

        PermalinkRouter.dispatchPermalink("com.synotor.api.GUID://1.0/start_item?item_id=12&redirect=app%3A%2F%2Fhome", "guid")
        // The launch is only stored here, tagged with the Permalink callback; nothing plays it
        // yet.
        assertEquals(PendingStartItem(12, "app://home", DeepLinkCallback.Permalink), SynotorCommon.pendingLaunch)
    }

    @Test
    fun customTriggerFiresOnceWhenItsTreeHolds() {
        // One node, a DateFrom function with a date in 2000; the count of 1 below relies on this
        // tree holding when it is checked.
        val trigger = CustomTriggerCondition(JSONObject("""{"Type":"Custom","TargetFlowNodeId":3,"ConditionTrees":{"CustomTrigger":{"Root":
            {"Type":2,"Nodes":[{"Settings":{"funcName":"DateFrom","funcArgs":{"DateInput":"01/01/2000"}}}]}}}}"""))
        var fired = 0
        // The lambda counts how often the state's action runs.
        val state = DelayedActionState(trigger) { fired++ }
        // The state is marked pending and its retryTask posted by hand, so the check starts
        // without any gesture.
        state.pending = true
        state.handler.post(state.retryTask)
        // Five seconds of main-looper time run the posted task and anything it reposts in that
        // span, so a count of exactly 1 shows the action does not run again on later passes.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(1, fired)
    }

    @Test
    fun itemInfoListenerHearsPresentedItem() {
        // Starts the DI container with the app module and an empty completion block before the
        // notifier is used; tearDown unloads it.
        WMDI.ensureStarted(RuntimeEnvironment.getApplication(), listOf(AppModules.appModule())) { }
        val seen = ArrayList<WMItemInfo>()
        // Set directly into listenerRef; only onItemPresented records anything.
        ItemInfoNotifier.listenerRef.set(object : WMItemInfoListener {
            override fun onItemPresented(info: WMItemInfo) { seen.add(info) }
            override fun onItemDismissed(info: WMItemInfo) {}
            override fun onItemAction(info: WMItemInfo, params: Map<String?, String?>?) {}
        })
        ItemInfoNotifier.notifyPresented(Experience(JSONObject("""{"Id":42,"Name":"Tour"}""")))
        // The assertions follow a main-looper idle, where the presented notification is delivered.
        ShadowLooper.idleMainLooper()
        // The numeric Id 42 arrives as the string "42", and single() also checks that exactly one
        // callback came; an experience carries no item id.
        assertEquals("42", seen.single().experienceId)
        assertNull(seen.single().itemId)
    }

    @Test
    fun evaluatedConditionsArePostedAndReturned() {
        val bodies = ArrayList<JSONObject>()
        // Port 0 lets the system pick a free port, read back below through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Records each request body as JSON and answers 200 with a body mapping condition 12 to
        // true, sending the length up front.
        server.createContext("/conditions/v2/evaluatedConditions") { exchange ->
            bodies.add(JSONObject(exchange.requestBody.readBytes().decodeToString()))
            val answer = """{"12":true}""".toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        // The finally stops the server even when an assertion fails, freeing its port and thread.
        try {
            // Each field set here feeds the request: playerApiServer aims it at the local server,
            // and the guid, the user id in AppInfo and environmentId come back in the body checked
            // below.
            val session = SessionInfo()
            session.dataCenter = "us01"
            session.systemGuid = "guid"
            session.appInfo = AppInfo(RuntimeEnvironment.getApplication(), "user-1")
            session.environmentId = 3
            session.playerApiServer = "http://127.0.0.1:${server.address.port}"
            // The callback may come on another thread, so a latch with a ten-second wait gates the
            // asserts; await returns false if it never came.
            val done = CountDownLatch(1)
            var result: JSONObject? = null
            ConditionsRepository.getEvaluatedConditions(session) { result = it; done.countDown() }
            assertTrue(done.await(10, TimeUnit.SECONDS))
            assertTrue(result!!.getBoolean("12"))
            val body = bodies.single()
            assertEquals("guid", body.getString("accountGuid"))
            assertEquals("user-1", body.getString("endUserId"))
            assertEquals("mobile_sdk", body.getString("source"))
            // Environment id 3 is sent as the string "3", and source is mobile_sdk.
            assertEquals("3", body.getString("environment"))
        } finally {
            server.stop(0)
        }
    }
}
