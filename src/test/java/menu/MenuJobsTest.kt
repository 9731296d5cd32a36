/*
 * Drives MenuController against a real DI graph, stored content rows and a local HTTP server, then
 * checks the MenuView2 it attaches to a Robolectric activity. setUp stores DATA and the branding
 * and onboarding entries. It starts a server that records every request and answers the
 * completed-tasks call with completedAnswer, and points playerServer at it. Tests call open, find
 * views through helpers that walk only shown views, and run idle after each tap.
 */
package menu

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.viewpager2.widget.ViewPager2
import app.cache.AppInfo
import app.cache.SessionInfo
import app.cache.coroutine.MenuController
import app.callback.PromotionState
import app.di.AppModules
import app.inspector.AppInspector
import app.interaction.EntryItem
import app.interaction.EventDispatcher
import app.menu.MenuView2
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.synotor.common.di.WMDI
import com.synotor.sdk.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DeviceKeyStore
import synotor.config.Language
import synotor.core.SynotorCommon
import synotor.core.TemporaryUserStore
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.security.Security
import java.util.Collections

/**
 * The menu as an openMenu action shows it: MenuController builds it from the stored data file,
 * shows it over the activity and asks the task-completion server which tasks are done.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MenuJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: EventDispatcher
    private lateinit var session: SessionInfo
    private lateinit var activity: ComponentActivity
    private lateinit var server: HttpServer
    private lateinit var controller: MenuController
    /**
     * Each id the controller's last callback receives, in order.
     */
    private val played = Collections.synchronizedList(mutableListOf<Int>())
    /**
     * Path and parsed JSON body of every request; filled on the server's handler thread while the
     * test thread reads it.
     */
    private val posts = Collections.synchronizedList(mutableListOf<Pair<String, JSONObject>>())
    /**
     * Volatile so the server thread sees what a test sets before open. Each test runs on a fresh
     * instance, so it starts as an empty object.
     */
    @Volatile private var completedAnswer = "{}"

    @Before
    fun setUp() {
        Security.addProvider(DeviceKeyStore())
        WMDI.ensureStarted(app, listOf(AppModules.appModule())) { }
        store = WMDI.koin().get()
        store.customerId = "guid"
        store.environment = "prod"
        store.initSession()
        store.init()
        // Stored off the main thread, as PageLoader stores the data file's items.
        runBlocking(Dispatchers.IO) { for ((id, type, json) in DATA) store.dataStore.insertPromotion(id, type, "1", json, "0") }
        store.setEntry(EntryItem.BRANDING_JSON, """{"primaryColor":"#385FEB","titleCaption":"Get started"}""")
        store.setEntry(EntryItem.ONBOARDING_SETTINGS_JSON, """{"isActive":true,"allowPlayAfterCompletion":true}""")

        // Port 0 lets the system pick a free port, which playerServer reads back below.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                posts += ex.requestURI.path to JSONObject(ex.requestBody.readBytes().decodeToString())
                // Only the completed-tasks path gets completedAnswer; every other call, such as
                // the completion update, gets an empty object.
                val body = (if (ex.requestURI.path.endsWith("UserCompletedTasksByIdsAndGoalsIds")) completedAnswer else "{}").toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val gson = Gson()
        val en = gson.fromJson("""{"shortName":"en","displayName":"English"}""", Language::class.java)
        val de = gson.fromJson("""{"shortName":"de","displayName":"Deutsch"}""", Language::class.java)
        // user-1 and app-guid come back in request bodies checked below, and the two languages
        // fill the language popup with English current.
        session = SynotorCommon.getSessionState().apply {
            appInfo = AppInfo(app, "user-1")
            systemGuid = "app-guid"
            playerServer = "http://127.0.0.1:${server.address.port}/"
            languages = listOf(en, de)
            currentLanguage = en
        }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // A host screen with its own content.
        activity.setContentView(FrameLayout(activity))
        AppInspector.getInstance().activityRef = WeakReference<Activity?>(activity)
        // The last lambda records every id it is given in played.
        controller = MenuController(store, session, {}, { played += it })
    }

    @After
    fun tearDown() {
        // PromotionState holds the menu view and model beyond a test, so the view is detached and
        // both cleared.
        PromotionState.menuView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        PromotionState.menuModel = null
        PromotionState.menuView = null
        server.stop(0)
        WMDI.unload()
    }

    /** What onOpenMenu runs: rebuild from the stored data, then show. */
    private fun open(): MenuView2 {
        // refresh comes first so the menu is built from the rows setUp stored; after idle,
        // PromotionState.menuView must be set.
        controller.refresh()
        controller.showMenu()
        idle()
        return PromotionState.menuView!!
    }

    /**
     * Three rounds of advancing the main looper 400 ms and laying out the window at 1080x2400,
     * since one round's work can post more work or need another layout pass.
     */
    private fun idle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
            activity.window.decorView.apply {
                measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
                layout(0, 0, 1080, 2400)
            }
        }
    }

    /** Waits for the background task-completion load to finish and the menu to rebind. */
    private fun awaitCompletion(view: MenuView2) {
        val start = System.currentTimeMillis()
        // Gives up after 5 seconds, leaving the later assertions to fail.
        while (view.viewModel.state.value.menuRevision < 1 && System.currentTimeMillis() - start < 5000) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        idle()
    }

    /**
     * Depth-first list of this view and its descendants that skips every subtree whose root is not
     * shown, so hidden pages and collapsed content are never searched.
     */
    private fun View.shownViews(): List<View> =
        if (!isShown) emptyList()
        else listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).shownViews() } } ?: emptyList())

    private inline fun <reified T : View> View.all(): List<T> = shownViews().filterIsInstance<T>()

    private fun View.texts() = all<TextView>().map { it.text.toString() }
    private fun View.withText(text: String) = all<TextView>().first { it.text.toString() == text }
    private fun View.tap(id: Int) { all<View>().first { it.id == id }.performClick(); idle() }
    /**
     * ViewPager2's first child holds its pages; the first shown one is the selected tab's page.
     */
    private fun View.currentPage(): View {
        val pager = all<ViewPager2>().single()
        val list = pager.getChildAt(0) as ViewGroup
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.isShown }
    }

    @Test
    fun opensWithHeaderTabsAndTasksFromTheData() {
        val view = open()
        assertTrue(view.isAttachedToWindow)
        assertTrue(view.texts().contains("Get started"))
        val tabs = view.all<TabLayout>().single()
        // The labels are the names of rows 900 and 901, the two type-29 rows.
        assertEquals(listOf("Onboarding", "Library"), (0 until tabs.tabCount).map { (tabs.getTabAt(it)!!.customView as TextView).text.toString() })
        val page = view.currentPage()
        // Row 900 links task 101 and group 600, so its page shows the task's name and description
        // and the group's name.
        assertTrue(page.texts().containsAll(listOf("Watch intro", "1 min", "Basics")))
    }

    @Test
    fun switchingTabsShowsTheOtherSection() {
        val view = open()
        view.all<TabLayout>().single().getTabAt(1)!!.select(); idle()
        assertEquals(1, view.viewModel.state.value.selectedTabIndex)
        assertEquals(1, view.all<ViewPager2>().single().currentItem)
        assertTrue(view.currentPage().texts().contains("Intro"))
    }

    @Test
    fun openingAGroupShowsItsTasks() {
        val view = open()
        val group = view.currentPage().withText("Basics")
        // Group 600 has isOpenByDefault False, so its task 102 stays hidden until the group row is
        // clicked.
        assertTrue(!view.currentPage().texts().contains("Try search"))
        (group.parent as View).performClick(); idle()
        // The click goes to the name's parent row, and 600 is the group's id.
        assertEquals(setOf(600), view.viewModel.state.value.expandedGroupIds)
        assertTrue(view.currentPage().texts().contains("Try search"))
    }

    @Test
    fun searchFindsTasksAndShowsTheEmptyResult() {
        val view = open()
        view.tap(R.id.wm_menu_search_pill)
        val input = view.all<EditText>().single()
        // "TRY" finds "Try search" regardless of case, although task 102 sits in a collapsed
        // group.
        input.setText("TRY"); idle()
        assertTrue(view.findViewById<View>(R.id.wm_search_results).texts().contains("Try search"))
        input.setText("nothing like it"); idle()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.wm_search_empty_slot).visibility)
        assertTrue(view.texts().contains(app.getString(R.string.wm_menu_search_empty_title)))
    }

    @Test
    fun filterShowsAllIncompleteOrCompletedTasks() {
        // Task 101 is done and 102 is not, so each filter keeps either the task or the group
        // holding 102.
        completedAnswer = """{"a":{"TaskId":101,"IsCompleted":1}}"""
        val view = open()
        awaitCompletion(view)
        fun pick(label: Int) {
            // Opens the current page's filter control, then clicks the row around the label in the
            // most recent popup.
            view.currentPage().findViewById<ViewGroup>(R.id.wm_tasks_filter_slot).getChildAt(0).performClick(); idle()
            val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
            popup.contentView.withText(app.getString(label)).let { it.parent as View }.performClick(); idle()
        }
        pick(R.string.wm_menu_filter_incomplete)
        assertEquals(listOf(false, true), listOf("Watch intro", "Basics").map { view.currentPage().texts().contains(it) })
        pick(R.string.wm_menu_filter_completed)
        assertEquals(listOf(true, false), listOf("Watch intro", "Basics").map { view.currentPage().texts().contains(it) })
        pick(R.string.wm_menu_filter_all)
        assertEquals(listOf(true, true), listOf("Watch intro", "Basics").map { view.currentPage().texts().contains(it) })
    }

    @Test
    fun languagePillPicksAnotherLanguage() {
        val view = open()
        assertEquals("English", view.findViewById<TextView>(R.id.wm_menu_language_text).text.toString())
        view.tap(R.id.wm_menu_language_container)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        assertEquals(listOf("English", "Deutsch"), popup.contentView.texts())
        (popup.contentView.withText("Deutsch").parent as View).performClick(); idle()
        assertEquals("de", TemporaryUserStore.getPreferences(activity).getString("selected_language", null))
    }

    @Test
    fun tappingATaskPlaysItsItem() {
        val view = open()
        view.currentPage().findViewById<View>(R.id.wm_task_content).performClick(); idle()
        // Task 101 points at item 20, so 20 is played; playing also closes the menu, clearing the
        // model and detaching the view.
        assertEquals(listOf(20), played)
        assertEquals(null, PromotionState.menuModel)
        assertTrue(!view.isAttachedToWindow)
    }

    @Test
    fun completedTasksComeFromTheServerAnswer() {
        completedAnswer = """{"a":{"TaskId":101,"IsCompleted":1},"b":{"TaskId":102,"IsCompleted":0}}"""
        val view = open()
        awaitCompletion(view)
        val (path, body) = posts.first()
        assertEquals("/ToDoList/UserCompletedTasksByIdsAndGoalsIds", path)
        assertEquals("user-1", body.getString("endUserId"))
        // Both task ids are sent, including 102 inside the collapsed group.
        assertEquals(setOf("101", "102"), body.getJSONObject("taskGoalsIds").keys().asSequence().toSet())
        val page = view.currentPage()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.wm_task_check_icon).visibility)
        // One of two tasks is done, so the progress label starts with 1/2 and the first task's
        // check icon shows.
        assertTrue(page.findViewById<TextView>(R.id.wm_tasks_progress_label).text.startsWith("1/2"))
    }

    @Test
    fun playingATaskItemMarksItDone() {
        val view = open()
        // completedAnswer stays an empty object, so task 101 starts incomplete.
        awaitCompletion(view)
        view.currentPage().findViewById<View>(R.id.wm_task_content).performClick(); idle()
        val start = System.currentTimeMillis()
        // The update is sent in the background, so posts is polled for up to 5 seconds.
        while (posts.none { it.first.endsWith("UpdateUserTaskCompleted") } && System.currentTimeMillis() - start < 5000) Thread.sleep(20)
        val update = posts.first { it.first == "/ToDoList/UpdateUserTaskCompleted" }.second
        assertEquals("101", update.getString("taskId"))
        assertEquals("-1", update.getString("goalId"))
        assertEquals("app-guid", update.getString("userGuid"))
    }

    private companion object {
        /**
         * Each Triple is id, type and JSON for insertPromotion. Rows 900 and 901 are the tabs, and
         * 600 is a group holding 102. 101 and 102 are tasks whose RelatedDeployableId names the
         * item to play, and 20 and 21 are those items.
         */
        val DATA = listOf(
            Triple(900, 29, """{"Id":900,"Name":"Onboarding","Settings":{"default":"1"},"LinkedDeployables":[
                {"DeployableType":1,"DeployableID":101,"OrderIndex":0},{"DeployableType":6,"DeployableID":600,"OrderIndex":1}]}"""),
            Triple(901, 29, """{"Id":901,"Name":"Library","LinkedDeployables":[{"DeployableType":14,"DeployableID":20,"OrderIndex":0}]}"""),
            Triple(600, 6, """{"Id":600,"Name":"Basics","Settings":{"isOpenByDefault":"False"},"LinkedDeployables":[
                {"DeployableType":1,"DeployableID":102,"OrderIndex":0}]}"""),
            Triple(101, 1, """{"Id":101,"Name":"Watch intro","RelatedDeployableId":20,"RelatedDeployableType":14,"Description":"1 min"}"""),
            Triple(102, 1, """{"Id":102,"Name":"Try search","RelatedDeployableId":21,"RelatedDeployableType":2}"""),
            Triple(20, 14, """{"Id":20,"Name":"Intro"}"""),
            Triple(21, 2, """{"Id":21,"Name":"Search tip"}"""),
        )
    }
}
