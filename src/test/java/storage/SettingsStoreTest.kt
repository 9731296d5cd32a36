/*
 * Runs the EventDispatcher store against its real database under Robolectric and checks what each
 * kind of write leaves in its table and what survives a restart. startStore takes the store from
 * the container, scopes it to customer "guid" and environment "prod", then opens a session and
 * initialises it. restart unloads the container and repeats those steps over the same database
 * file, as a new process would. rows reads raw SQL results as strings, so tests can check columns
 * directly. setUp clears registry state left by earlier test classes before the first start.
 */
package storage

import app.cache.DataEntry
import app.di.AppModules
import app.inspector.AppInspector
import app.interaction.EntryItem
import app.interaction.EventDispatcher
import app.interaction.Interaction
import app.interaction.LanguageKey
import app.interaction.SurveySubmitQuery
import com.synotor.common.di.WMDI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsStoreTest {
    /**
     * The application whose database every store in a test opens.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: EventDispatcher

    /**
     * The store as start() prepares it: created by Koin, scoped to a customer and environment.
     */
    private fun startStore(): EventDispatcher {
        WMDI.ensureStarted(app, listOf(AppModules.appModule())) { }
        val created: EventDispatcher = WMDI.koin().get()
        // Set before initSession and init; the row checks expect "guid" and "prod" in every scoped
        // row.
        created.customerId = "guid"
        created.environment = "prod"
        created.initSession()
        created.init()
        return created
    }

    /** A new process: a fresh container and store over the same database file. */
    private fun restart(): EventDispatcher {
        WMDI.unload()
        return startStore()
    }

    /**
     * The query runs on the IO dispatcher, and each column is read with getString, so numbers come
     * back as text such as "7".
     */
    private fun rows(sql: String): List<List<String?>> = runBlocking(Dispatchers.IO) {
        // use closes the cursor once the rows are copied out.
        store.dataStore.getDatabase()!!.openHelper.readableDatabase.query(sql).use { c ->
            val out = ArrayList<List<String?>>()
            while (c.moveToNext()) out.add((0 until c.columnCount).map { c.getString(it) })
            out
        }
    }

    @Before
    fun setUp() {
        // The registry keeps the Application and activity an earlier test class left; a new
        // process starts without them, so the database opens in this test's app.
        AppInspector.application = null
        AppInspector.getInstance().activityRef = WeakReference(null)
        store = startStore()
    }

    @After
    fun tearDown() {
        WMDI.unload()
    }

    @Test
    fun userAttributesAreStoredPerUserAndSystemAndReloaded() {
        store.setValue("plan", "gold")
        // A single row holds the user id, the customer id, the key and the value.
        assertEquals(listOf(listOf(store.userId, "guid", "plan", "gold")),
            rows("SELECT user_id, system_guid, attr_key, attr_value FROM UserAttributes"))

        val reloaded = restart()
        // After the restart the attribute is read back through windowVariables.
        assertEquals("gold", reloaded.windowVariables["plan"])
        // Setting null removes the attribute, so after the next restart it is gone.
        reloaded.setValue("plan", null)
        assertNull(restart().properties["plan"])
    }

    @Test
    fun generatedUserIdIsKeptAcrossStartsAndItsDataCarriesOver() {
        val generated = store.userId
        assertTrue(generated.isNotEmpty())
        store.setValue("plan", "gold")
        store.dispatch("coupon", DataEntry(-1L, "A1"))
        store.dispatch(Interaction(promotionId = 5, actionType = "submit", questionId = 2, answer = "yes"))
        store.updateSession(7, store.sessionId)

        val next = restart()
        assertEquals(generated, next.userId)
        // carryOverSession moves the data stored under the generated id to "real-id" for customer
        // "guid"; the store's userId is then switched so lookups use the new id.
        runBlocking(Dispatchers.IO) { next.store.carryOverSession(generated, "real-id", "guid") }
        next.userId = "real-id"
        assertEquals("A1", next.getEntry("coupon")?.value)
        // With no session filter, the count includes the one event recorded before the restart.
        assertEquals(1, next.getEventCount(7, next.sessionId, null))
        assertTrue(next.checkSurveySubmit(5, SurveySubmitQuery(next.sessionId, null, 2, "yes")))
        // The attribute row itself now belongs to real-id.
        assertEquals(listOf(listOf("real-id", "plan")),
            rows("SELECT user_id, attr_key FROM UserAttributes WHERE user_id = 'real-id'"))
    }

    @Test
    fun settingsEntriesSurviveARestart() {
        store.setEntry(EntryItem.LAST_CONFIG_URL, "https://stub/config.json")
        store.setLanguageEntry(LanguageKey.SELECTED_LANGUAGE, "de")
        // Stored as a JSON array string, which completedTaskIds reads back as the set of 3 and 7.
        store.putString(LanguageKey.COMPLETED_TASK_IDS, "[3,7]")
        // Each start counts one session, so the restart adds exactly one.
        val sessions = store.sessionCount

        val next = restart()
        assertEquals("https://stub/config.json", next.getEntry(EntryItem.LAST_CONFIG_URL))
        assertEquals("de", next.get(LanguageKey.SELECTED_LANGUAGE))
        assertEquals(setOf(3, 7), next.completedTaskIds())
        assertEquals(sessions + 1, next.sessionCount)
    }

    @Test
    fun synotorDataIsScopedAndExpires() {
        store.dispatch("coupon", DataEntry(-1L, "A1"))
        // An entry dated one millisecond in the past is not returned, while the entry stored with
        // -1L is.
        store.put("old", DataEntry(System.currentTimeMillis() - 1, "gone"))
        // The row is scoped by user id and customer id.
        assertEquals(listOf(listOf(store.userId, "guid", "coupon")),
            rows("SELECT user_id, system_guid, synotor_key FROM SynotorData WHERE synotor_key = 'coupon'"))
        assertEquals("A1", store.findAttribute("coupon")?.value)
        assertNull(store.getEntry("old"))
    }

    @Test
    fun surveySubmitsAreFoundInTheirSessionOnly() {
        // stepId "4" ends up in the step_id column.
        store.dispatch(Interaction(promotionId = 5, actionType = "submit", stepId = "4", questionId = 2, answer = "yes"))
        assertEquals(listOf(listOf(store.userId, "guid", "prod", store.sessionId, "4")),
            rows("SELECT user_id, system_guid, environment, session_id, step_id FROM PromotionInteraction"))

        // CurrentSession finds the submit made in this session, PreviousSession does not, and a
        // different answer never matches.
        assertTrue(store.checkSurveySubmit(5, SurveySubmitQuery(store.sessionId, "CurrentSession", 2, "yes")))
        assertFalse(store.checkSurveySubmit(5, SurveySubmitQuery(store.sessionId, "PreviousSession", 2, "yes")))
        assertFalse(store.checkSurveySubmit(5, SurveySubmitQuery(store.sessionId, null, 2, "no")))
        // This starts a new session, so the earlier submit now counts as previous; a null question
        // and answer match it.
        store.initSession()
        assertTrue(store.checkSurveySubmit(5, SurveySubmitQuery(store.sessionId, "PreviousSession", null, null)))
    }

    @Test
    fun trackedEventsAreFoundByNameAndCountedPerSession() {
        runBlocking(Dispatchers.IO) {
            // Registers tracked element 7 under the name checkout.
            store.dataStore.addTrackedElement(7, "checkout", JSONObject("""{"Id":7,"Settings":{"TrackedEventMode":"DEFAULT"}}"""))
        }
        // trackEvent reads the element off the main thread, as here.
        runBlocking(Dispatchers.IO) {
            assertNotNull(store.store.findElement("checkout"))
            assertNull(store.store.findElement("unknown"))
        }

        val first = store.sessionId
        store.updateSession(7, first)
        // updateSession and saveTrackedElement in the same session both count, giving
        // impression_count 2.
        store.saveTrackedElement(7, first)
        assertEquals(listOf(listOf("7", store.userId, "guid", "prod", first, "2")),
            rows("SELECT event_id, user_id, system_guid, environment, session_id, impression_count FROM tracked_event_impressions"))
        store.initSession()
        // One more event in the new session gives 1 for the current session, 2 for previous ones
        // and 3 with no filter.
        store.updateSession(7, store.sessionId)
        assertEquals(1, store.getEventCount(7, store.sessionId, "CurrentSession"))
        assertEquals(2, store.getEventCount(7, store.sessionId, "PreviousSession"))
        assertEquals(3, store.getEventCount(7, store.sessionId, null))
    }

    @Test
    fun impressionsRecordTheSessionTheyWereShownIn() {
        runBlocking(Dispatchers.IO) {
            // Seeds a Promotion row with id 5, the id the impression is then recorded for.
            store.dataStore.getDatabase()!!.openHelper.writableDatabase.execSQL(
                "INSERT INTO Promotion (promotion_id, deployableType, revision_id, content, settings) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(5, 4, "1", "", "{}")
            )
        }
        // Records an impression count of 1 for promotion 5, with this session as last_session_id.
        store.dispatch(5, store.sessionId)
        assertEquals(listOf(listOf("5", store.userId, "guid", "prod", store.sessionId, "1")),
            rows("SELECT promotion_id, user_id, system_guid, environment, last_session_id, impression_count FROM Impression"))
        assertEquals(store.sessionId, store.getLastPageInteractionSessionId(5))
    }
}
