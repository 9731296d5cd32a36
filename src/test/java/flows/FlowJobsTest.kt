/*
 * Plays walk-throughs on FlowHostActivity's own views. setUp starts the SDK, points its settings
 * fetch at a MockWebServer whose data file carries every flow in flows, and waits for the session.
 * Each test starts a flow by id and polls the session's scheduler: atNode reads the current flow
 * and step, shownOn checks that a step is anchored on a given view, and statuses scans posted
 * events for a node's step statuses. The JSON builders nest in one direction: button gives an
 * element description, uiNode and action give nodes, and flow wraps the nodes under a root id.
 */
package flows

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import app.action2.FindElementAction
import app.callback.SwtPromotion
import app.cache.coroutine.FlowController
import app.element.WeakViewListener
import app.element2.ElementTracker
import app.interaction.EventDispatcher
import com.synotor.api.SynoTorStartOptions
import com.synotor.api.SynotorDataCenter
import com.synotor.api.bridge.WMBridgeType
import com.synotor.api.bridge.WMExternalBridge
import com.synotor.api.bridge.WMExternalBridgeDelegate
import com.synotor.common.di.WMDI
import com.synotor.sdk.SynoTorSDK
import core.waitFor
import stubs.DeviceKeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import synotor.core.SynotorCommon
import java.security.Security
import java.util.concurrent.CopyOnWriteArrayList

/** The host's screen: two plain buttons; the first counts its taps. */
class FlowHostActivity : Activity() {
    /**
     * Raised by next's click listener; the auto-step test waits for it to reach 1.
     */
    var taps = 0
    lateinit var next: Button
    lateinit var save: Button
    lateinit var flutter: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        next = Button(this).apply { id = android.R.id.button1; text = "Next"; setOnClickListener { taps++ } }
        save = Button(this).apply { id = android.R.id.button2; text = "Save" }
        // A bare View with its own id, which flow 62's description names; the element inside it is
        // looked up through the external bridge.
        flutter = View(this).apply { id = android.R.id.button3; tag = "flutter" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(next, LinearLayout.LayoutParams(400, 120))
            addView(save, LinearLayout.LayoutParams(400, 120))
            addView(flutter, LinearLayout.LayoutParams(400, 400))
        })
    }
}

/**
 * Walk-throughs (kind 19) as the host plays them: started by id through the SDK against a stub
 * data file, each node type played on the host's own views.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FlowJobsTest {
    private val server = MockWebServer()
    /**
     * Every event post body, parsed; written on server threads and scanned by statuses on the test
     * thread.
     */
    private val events = CopyOnWriteArrayList<JSONObject>()
    private lateinit var activity: FlowHostActivity

    private fun url(path: String) = server.url(path).toString()

    /**
     * Element description JSON for a step. An id of -1 records no id, so the text or the flags
     * decide; for example, button(-1, text = "Save") is found as the save button by its text.
     */
    private fun button(id: Int, cls: String = "android.widget.Button", text: String = "", flags: String = "{}") =
        """{"IdentifySettings":{"fe_flags":$flags,"ElementDescription":{"id":$id,"elementClass":"$cls","elementText":"$text"}}}"""

    /**
     * One UI node holding a single element whose id is id * 10 and one trigger whose target is
     * next, or -1 when the node is last. The element's fields are spliced in by stripping their
     * outer braces, so "{}" adds none. Example: uiNode(2, button(button2), 3, start = always)
     * gives element 20, a Click trigger to node 3 and a StartPoint root of always.
     */
    private fun uiNode(id: Int, element: String, next: Int?, type: String = "Tooltip", start: String? = null, trigger: String = "Click") =
        """"$id":{"Id":$id,"Type":"UI","UIElements":[{"Id":${id * 10},"Type":"$type",
           "Triggers":[{"Id":1,"Type":"$trigger","TargetFlowNodeId":${next ?: -1}}],
           ${if (start == null) "" else "\"ConditionTrees\":{\"StartPoint\":{\"Root\":$start}},"}
           "VisualDesign":$design, "Settings":{"auto_scroll_to_element":false}
           ${element.removePrefix("{").removeSuffix("}").let { if (it.isEmpty()) "" else ", $it" }}}]}"""

    /**
     * A white canvas with one rich-text line, shared by every UI node.
     */
    private val design = """{"Id":"vd","RootVisualElement":{"Type":"Flex-Canvas","Style":{"background":"#FFFFFF"},
        "ChildElements":[{"Type":"Flex-Rich-Text","Content":{"Quill":{"ops":[{"insert":"Tap here\n"}]}}}]}}"""

    /** Three steps 1 -> 2 -> 3 on the host's buttons, with the given start conditions on 2 and 3. */
    private fun chain(id: Int, start2: String?, start3: String?) = flow(
        id, 1,
        uiNode(1, button(android.R.id.button1), 2),
        uiNode(2, button(android.R.id.button2), 3, start = start2),
        uiNode(3, button(android.R.id.button1), null, start = start3),
    )

    /**
     * An Action node of the given action type; body supplies its settings, conditions or links.
     */
    private fun action(id: Int, type: String, body: String) =
        """"$id":{"Id":$id,"Type":"Action","ActionType":"$type",$body}"""

    /**
     * A condition leaf that holds when the named variable equals value, as set through
     * setVariable.
     */
    private fun windowVar(name: String, value: String) =
        """{"Id":"w","Settings":{"funcName":"WindowVarEquals","funcArgs":{"WindowVarName":"$name","WindowVarInput":"$value"}}}"""

    /**
     * Fixed-date condition leaves: the split and chain tests rely on always to hold and on never
     * to fail.
     */
    private val always = """{"Id":"d","Settings":{"funcName":"DateFrom","funcArgs":{"DateInput":"01/01/2000"}}}"""
    private val never = """{"Id":"d","Settings":{"funcName":"DateUntil","funcArgs":{"DateInput":"01/01/2000"}}}"""

    /** A node that waits for a variable nobody sets, so the flow rests on it. */
    private fun rest(id: Int) = action(id, "WaitForCondition", """"ConditionTrees":{"WaitFor":{"Root":${windowVar("never", "set")}}}""")

    /**
     * Wraps nodes into a flow whose Nodes map is keyed by node id; root names the node to play
     * first unless a start point moves it.
     */
    private fun flow(id: Int, root: Int, vararg nodes: String) =
        """{"Id":$id,"Name":"Flow $id","Flow":{"Id":$id,"RootFlowNodeId":$root,"Nodes":{${nodes.joinToString(",")}}}}"""

    /**
     * All of these are served together in one data file so any can be started by id, so flow ids
     * must stay distinct.
     */
    private val flows = listOf(
        // 42: a step on a view found by id, then one found by its text.
        flow(42, 1, uiNode(1, button(android.R.id.button1), 2), uiNode(2, button(-1, text = "Save"), null)),
        // 50: wait for "ready", then rest.
        flow(50, 1, action(1, "WaitForCondition", """"ConditionTrees":{"WaitFor":{"Root":${windowVar("ready", "yes")}}},"Links":[{"TargetFlowNodeId":2}]"""), rest(2)),
        // 51: store k=v for 100 s, then rest.
        flow(51, 1, action(1, "SetData", """"Settings":{"actionArgs":{"dataType":"string","key":"k","value":"v","duration":"100"}},"Links":[{"TargetFlowNodeId":2}]"""), rest(2)),
        // 55 and 56: a split whose condition holds (yes -> 2) or not (no -> 3).
        flow(55, 1, action(1, "Split", """"Links":[{"Name":"yes","TargetFlowNodeId":2,"ConditionTrees":{"Branch":{"Root":$always}}},{"Name":"no","TargetFlowNodeId":3}]"""), rest(2), rest(3)),
        flow(56, 1, action(1, "Split", """"Links":[{"Name":"yes","TargetFlowNodeId":2,"ConditionTrees":{"Branch":{"Root":$never}}},{"Name":"no","TargetFlowNodeId":3}]"""), rest(2), rest(3)),
        // 57 connects to flow 58 at its node 2.
        flow(57, 1, action(1, "ConnectToBizflow", """"Settings":{"actionArgs":{"flowId":58,"playFromBeginning":false,"startingNodeId":2}}""")),
        flow(58, 1, rest(1), rest(2)),
        // 60: a popup step.
        flow(60, 1, uiNode(1, "{}", null, type = "Popup")),
        // 63: a step whose custom trigger has no condition, then rest.
        flow(63, 1, uiNode(1, button(android.R.id.button1), 2, trigger = "Custom"), rest(2)),
        // 61: tap the host's button, then rest.
        flow(61, 1, action(1, "OnPageAction", """"Settings":{"actionArgs":{"onElementAction":"click","IdentifySettings":{"fe_flags":{},"ElementDescription":{"id":${android.R.id.button1},"elementClass":"android.widget.Button"}}}},"Links":[{"TargetFlowNodeId":2}]"""), rest(2)),
        // 62: a step on an element inside the Flutter view, found through the host's bridge.
        chain(70, null, null),
        chain(71, always, never),
        chain(72, always, always),
        flow(62, 1, uiNode(1, """{"IdentifySettings":{"fe_flags":{},"ElementDescription":{"id":${android.R.id.button3},"elementClass":"android.view.View","webElemDesc":{"elemDesc":"{\"key\":\"buy\"}"}}}}""", null)),
    )

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Same routing as the start tests, but with no account and no languages.
                return when (request.path!!.substringBefore('?')) {
                    "/settings.json" -> MockResponse().setBody(
                        JSONObject().put("EventServer", url("/ev").removeSuffix("/"))
                            .put("SynoTorConfigFile", url("/config.json"))
                            .put("ThemeFiles", JSONObject().put("default", url("/theme.css")))
                            .put("DataFiles", JSONArray().put(JSONObject().put("url", url("/data.json"))))
                            .toString()
                    )
                    "/config.json" -> MockResponse().setBody("""{"JSONSettings":{"production":{"sdkEnabled":true}}}""")
                    "/data.json" -> MockResponse().setBody(
                        """{"Launchers":[],"ShoutOuts":[],"Surveys":[],"BusinessSolutions":[${flows.joinToString(",")}]}"""
                    )
                    "/theme.css" -> MockResponse().setBody("body { color: #000; }")
                    "/ev/event/postEvent" -> {
                        val body = JSONObject(request.body.readUtf8())
                        events.add(body)
                        MockResponse()
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        // Robolectric has no device key store; the store encrypts items with a key from it.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(DeviceKeyStore())
        // Every test begins with a running session on this activity, so it only has to start its
        // flow.
        activity = Robolectric.buildActivity(FlowHostActivity::class.java).setup().get()
        SynoTorSDK.start(activity, SynoTorStartOptions("guid-1", "Production", SynotorDataCenter.us01))
        SynotorCommon.configFetcher!!.initialize(url("/settings.json"), "Production", null)
        waitFor("session") { SynotorCommon.currentSession != null }
    }

    @After
    fun tearDown() {
        // Stop and unload so that no session or DI singleton outlives the test.
        SynoTorSDK.stop()
        WMDI.unload()
        server.shutdown()
    }

    /**
     * Read again on each use so it follows the current session; throws when there is none.
     */
    private val player: FlowController get() = SynotorCommon.currentSession!!.scheduler

    /**
     * True only when both the playing flow and its current step match, so a step with the same id
     * in another flow does not count.
     */
    private fun atNode(flowId: Int, nodeId: Int): Boolean =
        player.currentItem?.experienceId == flowId && player.flowSession?.currentStep?.experienceId == nodeId

    /** Step statuses the stub received for a node of a flow, in order ("toShow", "shown", ...). */
    private fun statuses(flowId: Int, nodeId: Int): List<String> {
        // Walks every object and array of every posted body and collects the status of objects
        // tagged bizFlow whose owId and aoId match; the order follows event arrival, then document
        // order.
        val found = ArrayList<String>()
        fun walk(value: Any?) {
            when (value) {
                is JSONObject -> {
                    if (value.optString("owType") == "bizFlow" && value.optLong("owId") == flowId.toLong() &&
                        value.optLong("aoId") == nodeId.toLong() && value.has("status")
                    ) found.add(value.getString("status"))
                    value.keys().forEach { walk(value.get(it)) }
                }
                is JSONArray -> (0 until value.length()).forEach { walk(value.get(it)) }
            }
        }
        events.forEach { walk(it) }
        return found
    }

    /**
     * A step counts as shown on view when the flow's trigger is a WeakViewListener holding exactly
     * that view and the runner is an SwtPromotion.
     */
    private fun shownOn(view: View) {
        waitFor("step shown on $view") {
            val found = player.flowSession?.trigger as? WeakViewListener
            found?.viewRef?.get() === view && player.currentRunner is SwtPromotion
        }
    }

    @Test
    fun walkThroughStartedByIdShowsItsStepOnTheViewFoundById() {
        SynoTorSDK.startItemByID(42)
        waitFor("node 1") { atNode(42, 1) }
        shownOn(activity.next)
        waitFor("step events") { statuses(42, 1).containsAll(listOf("toShow", "shown")) }
    }

    @Test
    fun aTapAdvancesToTheNextStepFoundByText() {
        SynoTorSDK.startItemByID(42)
        shownOn(activity.next)

        // Centre of next in screen coordinates; for a 400 by 120 button at (0, 0) this gives (200,
        // 60).
        val loc = IntArray(2).also { activity.next.getLocationOnScreen(it) }
        val x = loc[0] + activity.next.width / 2f
        val y = loc[1] + activity.next.height / 2f
        val now = SystemClock.uptimeMillis()
        // Sent to the decor view so the touch passes through whatever the SDK has layered above
        // the button; the up comes 50 ms after the down.
        val decor = activity.window.decorView
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))

        waitFor("node 2") { atNode(42, 2) }
        shownOn(activity.save)
        waitFor("performed") { statuses(42, 1).contains("performed") }
    }

    @Test
    fun aCustomTriggerWithoutAConditionFiresOnItsOwn() {
        SynoTorSDK.startItemByID(63)
        waitFor("node 2") { atNode(63, 2) }
    }

    @Test
    fun waitForHoldsTheFlowUntilItsConditionHolds() {
        SynoTorSDK.startItemByID(50)
        waitFor("node 1") { atNode(50, 1) }
        // After 1.2 s of wall time and an idle main looper, the flow must still rest at node 1
        // because ready is unset.
        Thread.sleep(1200)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(atNode(50, 1))

        // Setting ready to yes meets the WaitFor condition and releases the flow to node 2.
        SynoTorSDK.setVariable("ready", "yes")
        waitFor("node 2") { atNode(50, 2) }
    }

    @Test
    fun setDataStoresTheValueWithItsExpiry() {
        // Taken before start. The duration 100 is in seconds, so expiresAt must be at least before
        // + 100,000 ms.
        val before = System.currentTimeMillis()
        SynoTorSDK.startItemByID(51)
        waitFor("node 2") { atNode(51, 2) }
        // The stored entry is read from the EventDispatcher in the DI container.
        val entry = WMDI.koin().get<EventDispatcher>().getEntry("k")
        assertNotNull(entry)
        assertEquals("v", entry!!.value)
        assertTrue(entry.expiresAt >= before + 100_000)
    }

    @Test
    fun splitGoesToEachBranch() {
        // 55's yes link carries always and 56's carries never; the no link has no condition and is
        // taken otherwise.
        SynoTorSDK.startItemByID(55)
        waitFor("yes branch") { atNode(55, 2) }
        SynoTorSDK.startItemByID(56)
        waitFor("no branch") { atNode(56, 3) }
    }

    @Test
    fun connectToFlowStartsTheOtherFlowAtItsNode() {
        // Flow 57 hands off to 58 with playFromBeginning false and startingNodeId 2, skipping 58's
        // root.
        SynoTorSDK.startItemByID(57)
        waitFor("flow 58 at node 2") { atNode(58, 2) }
    }

    @Test
    fun popupStepIsShownWithoutAnAnchor() {
        SynoTorSDK.startItemByID(60)
        // A popup has no anchor view, so its runner is not the SwtPromotion that anchored steps
        // use.
        waitFor("popup") { atNode(60, 1) && player.currentRunner != null }
        assertTrue(player.currentRunner !is SwtPromotion)
        waitFor("shown") { statuses(60, 1).contains("shown") }
    }

    @Test
    fun autoStepTapsTheHostsButtonAndGoesOn() {
        // The OnPageAction clicks next through its listener, counted once, before the flow moves
        // on.
        SynoTorSDK.startItemByID(61)
        waitFor("tap") { activity.taps == 1 }
        waitFor("node 2") { atNode(61, 2) }
    }

    @Test
    fun flutterBridgeAnswersTheElementLookupOfAStep() {
        val asked = CopyOnWriteArrayList<JSONObject>()
        // Answers every lookup with a fixed element keyed buy at left 10, top 20 and size 100 by
        // 40, and keeps the delegate it is given.
        val bridge = object : WMExternalBridge {
            var heldDelegate: WMExternalBridgeDelegate? = null
            override fun setDelegate(delegate: WMExternalBridgeDelegate?) { heldDelegate = delegate }
            override fun elementForDescription(description: JSONObject, callback: (JSONObject?) -> Unit) {
                asked.add(description)
                callback(JSONObject("""{"elemKey":"buy","elemDesc":"{\"key\":\"buy\"}","visibleState":1,
                    "elemFrame":{"left":10,"top":20,"width":100,"height":40}}"""))
            }
            override fun trackElementForSWT(element: JSONObject) {}
            override fun untrackElementForSWT(elementId: String) {}
            override fun trackElementForSegment(element: JSONObject, callback: (Any?) -> Unit) {}
        }
        SynoTorSDK.setExternalBridge(bridge, WMBridgeType.FLUTTER)
        // Installing the bridge hands it the ElementTracker's flutterBridge as its delegate.
        assertSame(WMDI.koin().get<ElementTracker>().flutterBridge, bridge.heldDelegate)

        SynoTorSDK.startItemByID(62)
        shownOn(activity.flutter)
        assertTrue(asked[0].getString("elemDesc").contains("buy"))
        // The bridge's frame is multiplied by the display density; at density 2, left 10 becomes
        // 20.
        val step = player.flowSession!!.currentStep as FindElementAction
        val density = activity.resources.displayMetrics.density
        assertEquals(10f * density, step.elementModel.webElemDesc!!.elemFrame.left)
    }

    @Test
    fun flowStartsAtTheFurthestStepWhoseStartPointHolds() {
        // 70 has no start points and plays from root 1. In 71, node 2's start point holds and node
        // 3's does not, so it plays from 2. In 72 both hold, and the furthest, node 3, wins.
        SynoTorSDK.startItemByID(70)
        waitFor("root when no start point holds") { atNode(70, 1) }
        SynoTorSDK.startItemByID(71)
        waitFor("the only step whose start point holds") { atNode(71, 2) }
        SynoTorSDK.startItemByID(72)
        waitFor("the furthest of two") { atNode(72, 3) }
    }
}
