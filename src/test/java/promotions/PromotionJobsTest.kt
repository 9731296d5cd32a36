/*
 * Builds launchers, shout-outs, step tooltips and their widgets from JSON item definitions and
 * shows them over a ComponentActivity through OverlayAttacher, OverlayPresenter or SwtPromotion.
 * Each show is queued by scheduleShow and takes effect in idle, which runs the main looper and
 * forces a 1080 by 2400 layout so views have real sizes. contentView and overlayLayout are then
 * read back, and after a close contentView reads null. Actions raised by widgets reach the
 * recorder callback, so tests compare them with what was clicked. setUp starts WMDI and points
 * AppInspector at the activity, and tearDown undoes both the listener and WMDI.
 */
package promotions

import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.viewpager2.widget.ViewPager2
import app.action.ActionHandler
import app.action3.ItemAction
import app.cache.coroutine.NoOpLifecycleD
import app.callback.OverlayAttacher
import app.callback.OverlayListener
import app.callback.OverlayPresenter
import app.callback.PromotionCallback
import app.callback.SwtPromotion
import app.callback.TooltipController
import app.action2.FindElementAction
import app.overlay.HighlightScrimView
import app.overlay.SpotlightOverlayView
import app.content.ButtonFactory
import app.content.WidgetWebView
import app.di.AppModules
import app.event.AppTypeSurvey
import app.inspector.AppInspector
import app.interaction.EventDispatcher
import app.overlay.ConfirmOverlayView
import app.overlay.PromotionOverlayView
import app.overlay2.TextElementView
import app.report.EventPayloadBuilder
import app.survey.TileDeployable
import app.survey.VisualDeployable
import app.synotor.info.ItemInfoNotifier
import app.tooltip.Side
import app.tooltip.TooltipView
import com.google.android.material.imageview.ShapeableImageView
import com.synotor.api.info.WMItemInfo
import com.synotor.api.info.WMItemInfoListener
import com.synotor.common.di.WMDI
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tracking.ComponentDefinition
import java.lang.ref.WeakReference
import java.time.Duration

/**
 * Launchers and shout-outs as FlowController shows them: an OverlayPresenter builds the view from
 * the item's VisualDesign, attaches it over the activity, runs the widgets' actions and closes it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1080dp-h2400dp-mdpi")
class PromotionJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: ComponentActivity
    /**
     * Every action given to the recorder is appended in order, a null action as null.
     */
    private val actions = mutableListOf<ItemAction?>()
    private val recorder = PromotionCallback { actions += it }

    @Before
    fun setUp() {
        // Started with an empty completion block before any overlay is built; tearDown unloads it.
        WMDI.ensureStarted(app, listOf(AppModules.appModule())) { }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The overlays below end up on this activity's decor view, as
        // launcherIsShownOnTheActivityRoot asserts.
        AppInspector.getInstance().activityRef = WeakReference(activity)
    }

    @After
    fun tearDown() {
        ItemInfoNotifier.listenerRef.set(null)
        WMDI.unload()
    }

    /** A shown tooltip lays itself out again on every layout pass, so it gets short idles. */
    private fun idle(ms: Long = 1200, times: Int = 3) {
        repeat(times) {
            // Advances main-looper time so queued shows, closes and delayed work run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            activity.window.decorView.apply {
                // At mdpi the w1080dp-h2400dp qualifiers are 1080 by 2400 px; measuring and laying
                // out the decor view at that size gives the overlay real widths and heights.
                measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
                layout(0, 0, 1080, 2400)
            }
        }
    }

    /**
     * Every view of type T in the subtree, the view itself included.
     */
    private inline fun <reified T : View> View.all(): List<T> = descendants(this).filterIsInstance<T>()

    /**
     * Depth-first, each parent before its children.
     */
    private fun descendants(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { descendants(v.getChildAt(it)) } else emptyList()

    /**
     * kind is appended to the id digits, so item(14) has Id 1014; the canvas is 90% wide and 320
     * px with fit-content, has 16px padding and stacks children in a column with row gap 8.
     */
    private fun item(kind: Int, vararg children: String): JSONObject = JSONObject(
        """{"Id":10$kind,"Guid":"g-$kind","Name":"Item $kind","ResourceId":"r-$kind","VisualDesign":{"Id":"vd","MinVersion":"1.0",
            "RootVisualElement":{"Type":"Flex-Canvas","Name":"Canvas","isFlex":true,
            "Style":{"background":"#FFFFFF","size":{"width":{"unit":"%","value":"90"},"height":{"unit":"px","value":"320","customValue":"fit-content"}},
              "padding":{"top":"16px","left":"16px","right":"16px","bottom":"16px"},"flex":{"direction":"Column","rowGap":"8"}},
            "ChildElements":[${children.joinToString(",")}]}}}""",
    )

    /**
     * Plain text, then a link insert, then a final newline of its own.
     */
    private val text = """{"Type":"Flex-Rich-Text","Name":"Title","Content":{"Quill":{"ops":[{"insert":"Hello there"},
        {"insert":{"url":{"text":" terms","value":"https://example.com/terms","closeAfterAction":false}}},{"insert":"\n"}]}}}"""
    /**
     * The action type is the parameter; every button carries itemId 7.
     */
    private fun button(type: String) = """{"Type":"Flex-Button","Name":"Go","Content":{"Text":"Got it"},
        "Style":{"background":"#1577FF","font":{"color":"#FFFFFF","size":"14"}},"Action":{"type":"$type","name":"Go","itemId":7}}"""
    /**
     * Its action name X-Button is what the close-button test reads back.
     */
    private val close = """{"Type":"Flex-Close-Button","Name":"Close","Style":{"font":{"color":"#333333","size":"24"}},"Action":{"type":"close","name":"X-Button"}}"""
    private val image = """{"Type":"Flex-Image","Content":{"Attributes":{"alt":"hero"}}}"""
    private val web = """{"Type":"Flex-Web-View","Content":{"Url":"https://example.com/page","DismissUrl":"example.com/done"}}"""
    /**
     * Two slides with autoplay off, so the pager's adapter holds two pages.
     */
    private val slider = """{"Type":"Flex-Slider","Params":{"autoPlay":false,"activeSlideIndex":0,"slidesNumbers":2},
        "ChildElements":[{"Type":"Flex-Container","ChildElements":[{"Type":"Flex-Rich-Text","Content":{"Quill":{"ops":[{"insert":"Slide one\n"}]}}}]},
                         {"Type":"Flex-Container","ChildElements":[{"Type":"Flex-Rich-Text","Content":{"Quill":{"ops":[{"insert":"Slide two\n"}]}}}]}]}"""

    /**
     * Counts onShown calls and ignores dismissal.
     */
    private class Shown : OverlayListener {
        var shown = 0
        override fun onShown() { shown++ }
        override fun onDismissed() {}
    }

    @Test
    fun launcherIsShownOnTheActivityRoot() {
        val listener = Shown()
        // The launcher path: OverlayAttacher with a VisualDeployable; nothing is attached until
        // idle runs the queued show.
        val runner = OverlayAttacher(VisualDeployable(item(2, text, button("openMenu"))), listener, recorder)
        runner.scheduleShow()
        idle()

        val view = runner.contentView
        // A launcher's content is a PromotionOverlayView, and its overlay layout sits directly in
        // the decor view.
        assertTrue(view is PromotionOverlayView)
        assertTrue(view!!.isAttachedToWindow)
        assertEquals(activity.window.decorView, runner.overlayLayout!!.parent)
        assertEquals(1, listener.shown)
        assertEquals("Got it", view.all<Button>().single().text.toString())
    }

    @Test
    fun shoutoutIsShownAndTheBackKeyClosesIt() {
        val dismissed = mutableListOf<WMItemInfo>()
        // Records dismissals so the back-key close shows up as exactly one dismissed item.
        ItemInfoNotifier.listenerRef.set(object : WMItemInfoListener {
            override fun onItemPresented(info: WMItemInfo) {}
            override fun onItemDismissed(info: WMItemInfo) { dismissed += info }
            override fun onItemAction(info: WMItemInfo, params: Map<String?, String?>?) {}
        })
        // A TileDeployable is shown as a ConfirmOverlayView.
        val runner = OverlayPresenter(TileDeployable(item(14, text)), NoOpLifecycleD(), recorder)
        runner.scheduleShow()
        idle()
        val view = runner.contentView as ConfirmOverlayView
        assertTrue(view.all<TextView>().any { it.text.startsWith("Hello there") })

        // handleBackPress returns true when it consumes the key, and the close reaches the
        // recorder as a close action.
        assertTrue(view.handleBackPress())
        idle()

        assertEquals("close", actions.single()!!.type)
        assertNull(runner.contentView)
        assertFalse(view.isAttachedToWindow)
        assertEquals(1, dismissed.size)
    }

    @Test
    fun eachWidgetTypeRenders() {
        // One item with every widget type and a null lifecycle.
        val runner = OverlayPresenter(TileDeployable(item(14, text, button("clickNext"), image, close, web, slider)), null, recorder)
        runner.scheduleShow()
        idle()
        val root = runner.contentView!!

        assertTrue(root.all<TextView>().any { it.text.startsWith("Hello there") })
        // A text whose last op ends in its own newline keeps that line.
        assertTrue(root.all<TextView>().any { it.text.toString() == "Slide one" })
        assertEquals("Got it", root.all<Button>().single().text.toString())
        // The image renders as a ShapeableImageView and the close button as the only ImageButton.
        assertEquals(1, root.all<ShapeableImageView>().size)
        assertEquals(1, root.all<ImageButton>().size)
        assertEquals(1, root.all<WidgetWebView>().size)
        val pager = root.all<ViewPager2>().single()
        assertEquals(2, pager.adapter!!.itemCount)
    }

    @Test
    fun theSliderHasRoomForItsWholePageDotsBelowItsPager() {
        // Gives the slider a 200 px height by inserting a Style ahead of Params.
        val sized = slider.replace("\"Params\"", "\"Style\":{\"size\":{\"height\":{\"unit\":\"px\",\"value\":\"200\"}}},\"Params\"")
        val runner = OverlayPresenter(TileDeployable(item(14, sized)), null, recorder)
        runner.scheduleShow()
        idle()
        val pager = runner.contentView!!.all<ViewPager2>().single()
        val layout = pager.parent as ViewGroup
        // The pager's parent holds the pager first and the dot row second.
        val dots = layout.getChildAt(1)

        assertTrue(dots.height > 0)
        // Layout height equal to pager plus dots means the dots sit below the pager, not over it,
        // and each dot lies within the dot row.
        assertEquals(pager.height + dots.height, layout.height)
        val dot = (dots as ViewGroup).getChildAt(0)
        assertTrue(dot.height > 0 && dot.top >= 0 && dot.bottom <= dots.height)
    }

    @Test
    fun theCloseButtonKeepsTheSizeOfItsFontSize() {
        // Font size 20 in place of 24.
        val runner = OverlayPresenter(TileDeployable(item(14, close.replace("\"24\"", "\"20\""))), null, recorder)
        runner.scheduleShow()
        idle()
        val button = runner.contentView!!.all<ImageButton>().single()
        // At mdpi with the default font scale, size 20 is 20 px, and the button is that square.
        assertEquals(listOf(20, 20), listOf(button.width, button.height))
    }

    @Test
    fun aClosingButtonClosesTheOverlayBeforeTheHandlerRuns() {
        // The item also has a close button, but only the Go button is clicked.
        val runner = OverlayPresenter(TileDeployable(item(14, button("clickNext"), close)), null, recorder)
        runner.scheduleShow()
        idle()
        runner.contentView!!.all<Button>().single().performClick()
        idle()

        // Only clickNext is recorded, with no separate close action, and the overlay is gone.
        assertEquals("clickNext", actions.single()!!.type)
        assertNull(runner.contentView)
    }

    @Test
    fun theCloseButtonSendsTheCloseActionAndUrlButtonsStayOpen() {
        // A button with an empty child list keeps its action.
        val url = button("url").replace("\"Action\"", "\"ChildElements\":[],\"Action\"")
        val runner = OverlayPresenter(TileDeployable(item(14, url, close)), null, recorder)
        runner.scheduleShow()
        idle()
        runner.contentView!!.all<Button>().single().performClick()
        idle()
        // A url action leaves the overlay open.
        assertNotNull("a url action keeps the overlay", runner.contentView)

        // The only ImageButton is the close button; it sends close named X-Button and removes the
        // overlay.
        runner.contentView!!.all<ImageButton>().single().performClick()
        idle()
        assertEquals(listOf("url", "close"), actions.map { it!!.type })
        assertEquals("X-Button", actions[1]!!.name)
        assertNull(runner.contentView)
    }

    @Test
    fun eachButtonActionReachesItsHandler() {
        // Comes from the container started in setUp.
        val store: EventDispatcher = WMDI.koin().get()
        val heard = mutableListOf<String>()
        // Each callback appends a word, so the order of calls is visible.
        val handler = ActionHandler(
            AppTypeSurvey.WMEventAppTypeShoutout,
            { e: EventPayloadBuilder -> heard += "event" },
            store,
            onClose = { heard += "close" },
            onNext = { heard += "next" },
            onBack = { heard += "back" },
            onPlayItem = { heard += "play" },
            onOpenMenu = { heard += "menu" },
        )
        val experience = TileDeployable(item(14))
        // For each type the event callback runs first, then exactly one handler; remindMeNextDay
        // maps to close.
        for (type in listOf("close", "clickNext", "back", "remindMeNextDay", "playShoutOut", "openMenu")) {
            heard.clear()
            handler.handleAction(experience, ItemAction(null, JSONObject().put("type", type).put("itemId", 7)))
            val expected = mapOf("close" to "close", "clickNext" to "next", "back" to "back", "remindMeNextDay" to "close", "playShoutOut" to "play", "openMenu" to "menu")
            // The type is the failure message, naming the case that broke.
            assertEquals(type, listOf("event", expected[type]), heard)
        }

        // A url action starts an activity whose data is the link from params.
        handler.handleAction(experience, ItemAction(null, JSONObject("""{"type":"url","params":{"link":"https://example.com/x"}}""")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("https://example.com/x", opened.dataString)
    }

    @Test
    fun dismissClosesWhatIsOnScreen() {
        val runner = OverlayPresenter(TileDeployable(item(14, text)), null, recorder)
        runner.scheduleShow()
        idle()
        val layout = runner.overlayLayout!!

        // closeOverlay removes the layout from its parent and clears contentView without sending
        // any action.
        runner.closeOverlay()
        idle()

        assertNull(layout.parent)
        assertNull(runner.contentView)
        assertTrue(actions.isEmpty())
    }

    @Test
    fun aCloseBeforeTheShowRunsCancelsIt() {
        val runner = OverlayPresenter(TileDeployable(item(14, text)), null, recorder)
        // Both calls run before the looper idles, so the queued show has not yet run when the
        // close arrives.
        runner.scheduleShow()
        runner.closeOverlay()
        idle()
        // A close that comes before the queued show cancels it.
        assertNull(runner.contentView)
        // No ConfirmOverlayView is anywhere in the decor view, so the show never attached one.
        assertTrue(activity.window.decorView.all<ConfirmOverlayView>().isEmpty())
    }

    @Test
    fun stepTooltipSitsOnItsTargetWithTheSpotlightAndFollowsIt() {
        // A 300 by 120 target at left 100, top 1200 in the content frame.
        val target = Button(activity).apply { text = "Pay" }
        activity.setContentView(FrameLayout(activity).apply {
            addView(target, FrameLayout.LayoutParams(300, 120).apply { leftMargin = 100; topMargin = 1200 })
        })
        idle()
        // One popup element: a 400 by 200 canvas whose backcover is black at opacity 0.5 with a
        // close action.
        val step = FindElementAction(JSONObject(
            """{"Id":31,"Name":"Step","UIElements":[{"Id":1,"Title":"Tap","Type":"Popup","Triggers":[{"Type":"Click"}],
               "VisualDesign":{"Id":"vd-s","RootVisualElement":{"Type":"Flex-Canvas","Style":{"background":"#FFFFFF",
                 "size":{"width":{"unit":"px","value":"400"},"height":{"unit":"px","value":"200"}},
                 "backcover":{"Style":{"background":"#000000","opacity":0.5},"Action":{"type":"close","name":"backcover"}}},
               "ChildElements":[$text]}}}]}""",
        ))
        val runner = SwtPromotion(step, null, null)
        runner.scheduleShow()
        idle()
        // What ViewRectTask.onShown does once the overlay is attached.
        runner.setTargetView(target, null)
        // One short idle lets the spotlight place itself around the target.
        idle(50, 1)

        // The overlay layout is the scrim; opacity 0.5 of 255 is 127.5, which truncates to the
        // alpha 127.
        val scrim = runner.overlayLayout as HighlightScrimView
        assertEquals(127, android.graphics.Color.alpha(scrim.scrimColor))
        val spotlight = runner.contentView as SpotlightOverlayView
        val bubble = spotlight.overlay!!
        assertEquals(target, bubble.targetView)
        // With 1200 px above the target, the bubble takes the top side.
        assertEquals(Side.Top, bubble.currentPlacement)
        val loc = IntArray(2).also { target.getLocationOnScreen(it) }
        // The hole's top matches the target's top on screen within 1 px.
        assertEquals(loc[1].toFloat(), scrim.hole!!.top, 1f)

        // The target moves: the bubble and the hole follow it.
        (target.layoutParams as FrameLayout.LayoutParams).topMargin = 600
        // The new margin takes effect after requestLayout and an idle.
        target.requestLayout()
        idle(50, 1)
        // After positionBubble, the hole and bubble are checked against the target's new top, and
        // the bubble still ends above it.
        bubble.positionBubble()
        target.getLocationOnScreen(loc)
        assertEquals(loc[1].toFloat(), scrim.hole!!.top, 1f)
        assertTrue(bubble.bubbleRect.bottom <= loc[1])
    }

    /** The side a tooltip bubble takes for a target at the given screen rect, preferring [vReference]. */
    private fun tooltip(target: RectF, vReference: String?): Side {
        // The canvas style gets position.vReference only when one is given.
        val design = ComponentDefinition(JSONObject(
            """{"Id":"vd","RootVisualElement":{"Type":"Flex-Canvas","Style":{${vReference?.let { "\"position\":{\"vReference\":\"$it\"}" } ?: ""}}}}""",
        ))
        // Content bounded by the 1080 by 2400 screen and laid out at 400 by 300.
        val content = TextElementView(activity, design.rootVisualElement, android.graphics.Rect(0, 0, 1080, 2400))
        content.setLayoutParams(RelativeLayout.LayoutParams(400, 300))
        val anchor = View(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(anchor, FrameLayout.LayoutParams(200, 60)) })
        idle()
        // The anchor view sits at the top left in every call, so the target rect is what changes
        // the side chosen.
        val view = TooltipView(activity, content, anchor, target, design, null, null, null)
        (activity.window.decorView as ViewGroup).addView(view)
        // Placed while attached to the decor view, then removed so the next call starts from an
        // empty decor.
        view.positionBubble()
        (activity.window.decorView as ViewGroup).removeView(view)
        return view.currentPlacement
    }

    /**
     * The bubble content is 400 by 300: 40 px above a target can't hold 300, a bottom at 2360
     * leaves 40 below, and a target from 20 to 2380 leaves neither side; 700 px to its left holds
     * 400.
     */
    @Test
    fun tooltipPositionFallsBackWhenThePreferredSideDoesNotFit() {
        // Room above: the default side (top) is kept.
        assertEquals(Side.Top, tooltip(RectF(400f, 1200f, 600f, 1260f), null))
        // Too close to the top: the opposite side.
        assertEquals(Side.Bottom, tooltip(RectF(400f, 40f, 600f, 100f), null))
        // Bottom preferred but no room below: top.
        assertEquals(Side.Top, tooltip(RectF(400f, 2300f, 600f, 2360f), "Bottom"))
        // A full-height target: neither top nor bottom fits, the left side has room.
        assertEquals(Side.Left, tooltip(RectF(700f, 20f, 1000f, 2380f), null))
    }

    @Test
    fun aButtonKeepsItsTextAndIconThroughToJson() {
        // Text and an icon URL go into Content, then pass through ButtonFactory, toJson and
        // ButtonFactory again.
        val json = JSONObject(button("url")).put("Content", JSONObject("""{"Text":"Got it","IconImage":{"url":"https://example.com/i.png"}}"""))
        val copy = ButtonFactory(ButtonFactory(json).toJson())
        assertEquals("Got it", copy.text)
        assertEquals("https://example.com/i.png", copy.contentDetails!!.iconImage!!.url)
    }

    @Test
    fun aTooltipDialogLeavesTapsOnItsSpotlightToTheHost() {
        val spotlight = FrameLayout(activity)
        // The spotlight given to the controller is left non-clickable, so taps on it pass to the
        // views beneath.
        TooltipController(activity, View(activity), spotlight, FrameLayout(activity), false) { }
        assertFalse(spotlight.isClickable)
    }

    @Test
    fun actionRules() {
        fun action(json: String) = ItemAction(null, JSONObject(json))
        // close closes after its action by default; url and none don't, and an explicit false
        // turns it off for clickNext.
        assertTrue(action("""{"type":"close"}""").closeAfterAction)
        assertFalse(action("""{"type":"url"}""").closeAfterAction)
        assertFalse(action("""{"type":"none"}""").closeAfterAction)
        assertFalse(action("""{"type":"clickNext","closeAfterAction":false}""").closeAfterAction)

        // An empty link in params falls back to the action's href.
        assertEquals("https://a.example", action("""{"type":"url","params":{"link":""},"href":"https://a.example"}""").params!!["link"])
        // A close action keeps no params.
        assertNull(action("""{"type":"close","params":{"link":"x"}}""").params)

        // Key and value are trimmed, and duration "2.9" becomes 2, the fraction dropped.
        val data = action("""{"type":"close","synotorData":{"key":" k ","value":" v ","duration":"2.9"}}""").data!!
        assertEquals(listOf("k", "v", 2L), listOf(data.key, data.value, data.durationMs))
        // A blank value gives no data at all.
        assertNull(action("""{"type":"close","synotorData":{"key":"k","value":"  "}}""").data)
        // A negative duration is clamped to 0.
        assertEquals(0L, action("""{"type":"close","synotorData":{"key":"k","value":"v","duration":"-1"}}""").data!!.durationMs)
    }
}
