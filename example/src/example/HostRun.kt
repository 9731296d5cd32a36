/*
 * The example host's run under Robolectric (see ExampleHost.kt): the host Activity, the script steps,
 * the looper pumping, the log and request printing and the screen PNGs.
 */
package example

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.lifecycle.setViewTreeLifecycleOwner
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.synotor.api.SynoTorEventUserVarsKey
import com.synotor.api.SynoTorStartOptions
import com.synotor.api.SynotorDataCenter
import com.synotor.api.analytics.WMAnalyticsListener
import com.synotor.api.bridge.WMBridgeType
import com.synotor.api.bridge.WMExternalBridge
import com.synotor.api.bridge.WMExternalBridgeDelegate
import com.synotor.api.info.WMItemInfo
import com.synotor.api.info.WMItemInfoListener
import com.synotor.sdk.SynoTorSDK
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubs.DeviceKeyStore
import stubs.StubServer
import java.io.File
import java.security.Security
import java.time.Duration

/**
 * The host's screen: a title, a button and a text field; it starts the SDK when created. A ComponentActivity
 * that sets its window's ViewTreeLifecycleOwner as AndroidX activity 1.2+ does (the build has 1.1.0): the
 * SDK's menu view needs one.
 */
class HostActivity : ComponentActivity() {
    /**
     * The title, button and field get tags and the ids 1001 to 1003. These ids have a zero top
     * byte, so find matches them by text, hint or tag, never by id name.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(TextView(context).apply { id = 1001; tag = "title"; text = "Example host"; textSize = 24f })
            addView(Button(context).apply { id = 1002; tag = "button"; text = "Continue" })
            addView(EditText(context).apply { id = 1003; tag = "field"; hint = "Your name" })
        })
        window.decorView.setViewTreeLifecycleOwner(this)
        // Every HostActivity creation calls start, including each `link` and each back to a
        // recreated screen. The start steps call it again on whichever screen is shown.
        SynoTorSDK.start(this, options())
    }
}

/** A second plain host screen: a title and one button. */
class SecondActivity : Activity() {
    /**
     * No SDK call is made here, and the Done button has no click listener. `back` is how a script
     * leaves this screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(TextView(context).apply { id = 2001; tag = "title"; text = "Second screen"; textSize = 24f })
            addView(Button(context).apply { id = 2002; tag = "button"; text = "Done" })
        })
    }
}

/**
 * Every start path shares this one builder, so each start gets the same GUID, "Production"
 * environment, us01 data centre and local logs.
 */
fun options() = SynoTorStartOptions(SYSTEM_GUID, "Production", SynotorDataCenter.us01).apply { localLogsEnabled = true }

/**
 * The qualifiers give a 360×760 dp screen. NATIVE graphics mode makes View.draw produce real
 * pixels, which the step PNGs depend on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostRun {
    /**
     * The output folder is wiped and recreated when the instance is built. JUnit builds one
     * instance for the single test, so this happens once per run, before the stub writes its trust
     * file there.
     */
    private val out = File("example/out").apply { deleteRecursively(); mkdirs() }
    private lateinit var stub: StubServer
    /** The host's screens, the shown one last. */
    private val screens = ArrayList<ActivityController<out Activity>>()
    /**
     * The last controller is the shown screen. This getter throws while the list is empty, so
     * commands can only run after the opening step has added HostActivity.
     */
    private val activity: Activity get() = screens.last().get()
    /**
     * These counters record how many ShadowLog entries and stub requests were already printed, so
     * each step prints only what is new since the previous step.
     */
    private var logsShown = 0
    private var requestsShown = 0
    private var step = 0

    @Test
    fun run() {
        // Exceptions on background threads, such as the SDK's HTTP threads, are printed with their
        // traces instead of dying silently.
        Thread.setDefaultUncaughtExceptionHandler { t, e -> println("!!! uncaught on ${t.name}: $e"); e.printStackTrace(System.out) }
        // The provider is registered before the stub server and the SDK start, so both find it
        // from the first step.
        Security.addProvider(DeviceKeyStore())
        stub = StubServer(File("stubs/content")).start().install(File(out, "stub-trust.p12"))
        println("stub server on 127.0.0.1:${stub.port} for ${stub.hosts}")
        try {
            // -Dexample.remoteLogs=on: the SDK's bootstrap setting for remote logs, written before the SDK starts
            if (System.getProperty("example.remoteLogs") == "on") RuntimeEnvironment.getApplication()
                .getSharedPreferences("synotor_bootstrap", 0).edit().putBoolean("data_dog_logs", true).commit()
            // setup takes the activity through create, start and resume. This is step 1, so a
            // script's first line is step 2.
            run("open HostActivity") { screens.add(Robolectric.buildActivity(HostActivity::class.java).setup()) }
            val script = System.getProperty("example.script").orEmpty()
            // Everything after '#' is dropped, including inside a tap text. Blank lines are
            // skipped: "tap Continue   # the button" becomes "tap Continue".
            for (line in script.lines().map { it.substringBefore("#").trim() }.filter { it.isNotEmpty() }) {
                // The line is split on runs of whitespace. w[0] is the command and the rest are
                // its arguments.
                run(line) { call(line.split(Regex("\\s+"))) }
            }
        } finally {
            // The stub server is shut down even when reading the script or a step outside run's
            // own catch throws.
            stub.shutdown()
        }
    }

    /** One step: the call, 1.5 s of pumping, then what the SDK logged, what the stub got and a PNG. */
    private fun run(title: String, action: () -> Unit) {
        step++
        println("\n=== step $step: $title")
        // The call and the pump each have their own try block. A throwing call still gets its 1.5
        // s of pumping and its output. An IllegalStateException, such as find's error, prints
        // without a stack trace.
        for ((what, part) in listOf(title to action, "the main looper" to { pump(1500) })) {
            try {
                part()
            } catch (e: Throwable) {
                println("!!! $what threw $e")
                if (e !is IllegalStateException) e.printStackTrace(System.out)
            }
        }
        val logs = ShadowLog.getLogs()
        // Log priorities run from VERBOSE 2 to ASSERT 7. Subtracting 2 and clamping to 0..5 picks
        // the letter, so a WARN (5) entry prints as "log W/tag: msg".
        logs.drop(logsShown).forEach { println("log ${"VDIWEA"[(it.type - 2).coerceIn(0, 5)]}/${it.tag}: ${it.msg}" + (it.throwable?.let { t -> " $t" } ?: "")) }
        logsShown = logs.size
        stub.requests.drop(requestsShown).forEach { println("stub got: $it") }
        requestsShown = stub.requests.size
        // The step number is zero-padded to two digits, e.g. step 3 writes step03.png, so the
        // files sort in order up to step 99.
        screenshot(File(out, "step%02d.png".format(step)))
    }

    /** Runs the main looper's due tasks while real time and the looper clock go on together. */
    private fun pump(ms: Long) {
        // Works in 50 ms slices. Each slice advances the looper clock 50 ms, running what falls
        // due, then sleeps 50 ms of real time so HTTP threads can progress. pump(1500) is 30
        // slices, and pump(120) runs 3 slices, i.e. 150 ms.
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            left -= 50
        }
        // A final idle runs tasks posted during the last sleep. For ms ≤ 0 this idle is all that
        // happens.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun call(w: List<String>) {
        // `nullable` turns the literal word "null" into null. A missing argument makes the `!!`
        // calls throw, which run prints before going on to the next step.
        val arg = w.getOrNull(1)
        val nullable = arg?.takeIf { it != "null" }
        when (w[0]) {
            "start" -> SynoTorSDK.start(activity, options())
            "startApplication" -> SynoTorSDK.start(activity.application, options())
            "stop" -> SynoTorSDK.stop()
            "restart" -> SynoTorSDK.restart()
            "setUserId" -> SynoTorSDK.setUserId(nullable)
            "setTenantId" -> SynoTorSDK.setTenantId(nullable)
            "setLanguage" -> SynoTorSDK.setLanguage(arg ?: "")
            "setVariable" -> SynoTorSDK.setVariable(arg!!, w.getOrNull(2)?.takeIf { it != "null" })
            "setEventUserVars" -> SynoTorSDK.setEventUserVars(pairs(w).mapKeys { SynoTorEventUserVarsKey.valueOf(it.key) })
            "sendEvent" -> SynoTorSDK.sendEvent(arg!!, pairs(w.drop(1)).takeIf { it.isNotEmpty() })
            "startItemByID" -> SynoTorSDK.startItemByID(arg!!.toInt(), w.getOrNull(2))
            "dismissItem" -> SynoTorSDK.dismissItem()
            "setExternalBridge" -> SynoTorSDK.setExternalBridge(if (nullable == null) null else LoggingBridge, WMBridgeType.FLUTTER)
            "setItemInfoListener" -> SynoTorSDK.setItemInfoListener(if (arg == "on") ItemInfoPrinter else null)
            "setAnalyticsListener" -> SynoTorSDK.setAnalyticsListener(if (arg == "on") AnalyticsPrinter else null)
            "tap" -> tap(find(w.drop(1).joinToString(" ")))
            "type" -> (find(arg!!) as EditText).apply { requestFocus(); setText(w.drop(2).joinToString(" ")) }
            "back" -> {
                // A down/up pair goes through the activity. Activity's default back handling
                // finishes it, which is checked next.
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                // A finished screen with one below: it goes, the one below comes back
                if (activity.isFinishing && screens.size > 1) {
                    // The order mirrors the system's. The top screen pauses and is marked first,
                    // the one below restarts and resumes, and only then is the top stopped and
                    // destroyed.
                    val top = screens.removeAt(screens.size - 1).pause().markPaused(true)
                    screens.last().restart().resume().markPaused(false)
                    top.stop().destroy()
                }
            }
            "openSecond" -> open(Robolectric.buildActivity(SecondActivity::class.java))
            // the system opens the host Activity with an ACTION_VIEW intent for a link of a scheme the host declares
            "link" -> open(Robolectric.buildActivity(HostActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(arg))))
            "background" -> {
                // Mimics the app going to the background: pause, mark paused, stop, then the
                // trim-memory callback. The given ms are pumped, defaulting to 0, and the screen
                // then restarts and resumes.
                screens.last().pause().markPaused(true).stop()
                activity.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
                pump(arg?.toLong() ?: 0)
                screens.last().restart().resume().markPaused(false)
            }
            "wait" -> pump(arg!!.toLong())
            else -> println("unknown step: ${w[0]}")
        }
    }

    /** A new screen over the shown one, which is paused before and stopped after, as the system does. */
    private fun open(screen: ActivityController<out Activity>) {
        // The shown screen pauses and is marked before the new one is set up, and is stopped only
        // after the new one has resumed, in the system's order.
        val below = screens.last().pause().markPaused(true)
        screens.add(screen.setup())
        below.stop()
    }

    /**
     * The system's part that Robolectric leaves out: the screen's record in ActivityThread's mActivities says
     * whether it is paused, which the SDK reads to find the shown screen (ActivityUtils.getCurrentActivity).
     */
    private fun <T : ActivityController<out Activity>> T.markPaused(paused: Boolean): T = apply {
        val thread = RuntimeEnvironment.getActivityThread()
        // mActivities maps tokens to ActivityThread records. The record is found by comparing its
        // `activity` field with this controller's activity by identity. first throws when the
        // activity has no record.
        val records = thread.javaClass.getDeclaredField("mActivities").apply { isAccessible = true }.get(thread) as Map<*, *>
        val record = records.values.first { it!!.javaClass.getDeclaredField("activity").apply { isAccessible = true }.get(it) === get() }!!
        record.javaClass.getDeclaredField("paused").apply { isAccessible = true }.setBoolean(record, paused)
    }

    /**
     * Drops the command word and splits each word at its first '='. "a=b=c" gives a → "b=c", and a
     * word without '=' maps to itself, e.g. "x" → "x".
     */
    private fun pairs(w: List<String>) = w.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }

    /**
     * The root views in the order WindowManagerGlobal holds them, attached ones only. find
     * reverses them to try the most recently added window first.
     */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }

    /** The last shown view (top window first) whose text, hint, description, tag or id name is [key]. */
    private fun find(key: String): View {
        fun matches(v: View): Boolean {
            // Only ids with a non-zero top byte are looked up as resource names. setId values like
            // 1001 are not, and a lookup that fails gives null.
            val idName = if (v.id != View.NO_ID && v.id ushr 24 != 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
            // Text and hint must equal the key exactly, with case and spaces counted.
            return (v as? TextView)?.let { it.text.toString() == key || it.hint?.toString() == key } == true ||
                v.contentDescription?.toString() == key || v.tag == key || idName == key
        }
        fun search(v: View): View? {
            // Children are searched last to first, depth first, before the group itself. The
            // last-added shown match wins, e.g. a view inside an SDK overlay added over the host
            // content.
            if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) search(v.getChildAt(i))?.let { return it }
            // isShown excludes views that are gone, invisible or under a hidden ancestor.
            return v.takeIf { it.isShown && matches(it) }
        }
        return windows().asReversed().firstNotNullOfOrNull { search(it) } ?: error("no view shows \"$key\"")
    }

    /** A finger down and up on the middle of [view], through its window. */
    private fun tap(view: View) {
        // Coordinates are relative to the view's window. A view at (40, 120) that is 280×48 is
        // tapped at (180, 144).
        val root = view.rootView
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Both events share the down time, as one gesture needs.
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            // Taps in the activity's own window go through its window callback, so
            // Activity.dispatchTouchEvent runs. Taps in other windows, such as dialogs or popups,
            // go straight to that window's root.
            if (root === activity.window.decorView) activity.window.callback.dispatchTouchEvent(event) else root.dispatchTouchEvent(event)
            event.recycle()
            // Idling after each event runs click handlers and anything they post before the next
            // event or step.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Draws every window at its place on the screen into one PNG. */
    private fun screenshot(file: File) {
        // The canvas is the display size in pixels, i.e. 360×760 dp at the configured density.
        val metrics = activity.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Dark grey marks the parts of the screen that no window covers.
        canvas.drawColor(Color.DKGRAY)
        for (root in windows()) {
            val at = IntArray(2).also { root.getLocationOnScreen(it) }
            canvas.save()
            // Each window is shifted to its place on the screen, and the save/restore pair keeps
            // the shifts from adding up.
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            // A window that fails to draw is reported, and the remaining windows are still drawn.
            runCatching { root.draw(canvas) }.onFailure { println("could not draw $root: $it") }
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // windows() is queried again here, so the count is taken after drawing.
        println("screen: $file (${windows().size} windows)")
    }
}

object ItemInfoPrinter : WMItemInfoListener {
    override fun onItemPresented(info: WMItemInfo) =
        println("host: item presented ${info.experienceId} ${info.itemId} variables ${info.userData.userAttributesMap}")
    override fun onItemDismissed(info: WMItemInfo) = println("host: item dismissed ${info.experienceId} ${info.itemId}")
    override fun onItemAction(info: WMItemInfo, params: Map<String?, String?>?) =
        println("host: item action ${info.experienceId} ${info.itemId} $params")
}

object AnalyticsPrinter : WMAnalyticsListener {
    override fun onSendAnalyticsEvent(eventType: String, payload: JSONObject) = println("host: analytics $eventType $payload")
}

/** A Flutter bridge stand-in that finds nothing and says what the SDK asks of it. */
object LoggingBridge : WMExternalBridge {
    override fun setDelegate(delegate: WMExternalBridgeDelegate?) = println("bridge: delegate $delegate")
    /**
     * The callback is invoked synchronously with null for every description, so no element is ever
     * reported found.
     */
    override fun elementForDescription(description: JSONObject, callback: (JSONObject?) -> Unit) {
        println("bridge: find $description")
        callback(null)
    }
    override fun trackElementForSWT(element: JSONObject) = println("bridge: track $element")
    override fun untrackElementForSWT(elementId: String) = println("bridge: untrack $elementId")
    /**
     * Segment tracking also answers null right away.
     */
    override fun trackElementForSegment(element: JSONObject, callback: (Any?) -> Unit) {
        println("bridge: track for segment $element")
        callback(null)
    }
}
