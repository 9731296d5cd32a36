/*
 * Checks the store's database schema version. A fresh database opens at version 8. A database
 * built by hand at version 5, with a user attribute, a key-value entry and a tracked-event
 * impression in it, is upgraded to 8, and those rows can still be read through the
 * EventDispatcher. Each test starts the DI container with the app module and tearDown unloads it,
 * so each createStore call resolves an EventDispatcher from a newly started container. version
 * opens the database through the store's open helper and reads its version number.
 */
package storage

import android.database.sqlite.SQLiteDatabase
import app.di.AppModules
import app.inspector.AppInspector
import app.interaction.EventDispatcher
import com.synotor.common.di.WMDI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
class StoreDatabaseTest {
    /**
     * The Robolectric application, used both to start DI and to find the database file path.
     */
    private val app = RuntimeEnvironment.getApplication()

    private fun createStore(): EventDispatcher {
        // Called in each test because tearDown unloads the container; the empty lambda passes no
        // extra setup, and get() then resolves the EventDispatcher from the modules listed here.
        WMDI.ensureStarted(app, listOf(AppModules.appModule())) { }
        return WMDI.koin().get()
    }

    @Before
    fun setUp() {
        // As in a new process: no Application or activity kept from an earlier test class.
        AppInspector.application = null
        // A weak reference to null leaves the reference in place but holding no activity.
        AppInspector.getInstance().activityRef = WeakReference(null)
    }

    @After
    fun tearDown() {
        // Unloading after every test means no EventDispatcher, and no database it opened, carries
        // over into the next test.
        WMDI.unload()
    }

    /**
     * Reading readableDatabase opens the file if it is not open yet, which is when creation or
     * upgrade runs. The work runs on an IO thread while the test blocks until it returns, and the
     * !! makes the test fail if the store has no database.
     */
    private fun version(store: EventDispatcher): Int =
        runBlocking(Dispatchers.IO) { store.dataStore.getDatabase()!!.openHelper.readableDatabase.version }

    @Test
    fun newDatabaseOpensAtSchema8() {
        assertEquals(8, version(createStore()))
    }

    @Test
    fun schema5DatabaseMigratesTo8AndLegacyAttributesAreAdopted() {
        // The file is created under the database name "synotor", which the test relies on the
        // store opening. The databases folder may not exist yet in a fresh Robolectric app, hence
        // mkdirs.
        val db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("synotor").apply { parentFile!!.mkdirs() }, null)
        // Builds the version-5 tables and indexes, then seeds one row each: attribute plan=gold,
        // key-value user_id=u1, and an impression of event 7 for u1/guid/prod, last session s0,
        // count 3, at time 1000.
        listOf(
            "CREATE TABLE `Promotion` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `promotion_id` INTEGER NOT NULL, `deployableType` INTEGER NOT NULL, `revision_id` TEXT NOT NULL, `content` TEXT NOT NULL, `settings` TEXT NOT NULL)",
            "CREATE TABLE `Impression` (`promotion_id` INTEGER NOT NULL, `user_id` TEXT NOT NULL, `system_guid` TEXT NOT NULL, `environment` TEXT NOT NULL, `deployableType` INTEGER NOT NULL, `impression_count` INTEGER NOT NULL, `last_session_id` TEXT NOT NULL, `last_impression_at` INTEGER NOT NULL, PRIMARY KEY(`promotion_id`, `user_id`, `system_guid`, `environment`))",
            "CREATE TABLE `Tags` (`tag_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `condition_tree` TEXT NOT NULL, PRIMARY KEY(`tag_id`))",
            "CREATE TABLE `TagPromotion` (`tag_id` INTEGER NOT NULL, `promotion_id` INTEGER NOT NULL, PRIMARY KEY(`tag_id`, `promotion_id`))",
            "CREATE TABLE `UserAttributes` (`attr_key` TEXT NOT NULL, `attr_value` TEXT NOT NULL, PRIMARY KEY(`attr_key`))",
            "CREATE TABLE `kv` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kv_key` TEXT NOT NULL, `value` TEXT NOT NULL)",
            "CREATE UNIQUE INDEX `index_kv_kv_key` ON `kv` (`kv_key`)",
            "CREATE TABLE `tracked_elements` (`elementId` INTEGER NOT NULL, `name` TEXT NOT NULL, `data` TEXT NOT NULL, PRIMARY KEY(`elementId`))",
            "CREATE TABLE `tracked_event_impressions` (`event_id` INTEGER NOT NULL, `user_id` TEXT NOT NULL, `system_guid` TEXT NOT NULL, `environment` TEXT NOT NULL, `last_session_id` TEXT NOT NULL, `impression_count` INTEGER NOT NULL, `last_impression_at` INTEGER NOT NULL, PRIMARY KEY(`event_id`, `user_id`, `system_guid`, `environment`))",
            "CREATE TABLE `scoped_kv` (`user_id` TEXT NOT NULL, `system_guid` TEXT NOT NULL, `environment` TEXT NOT NULL, `kv_key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`user_id`, `system_guid`, `environment`, `kv_key`))",
            "CREATE TABLE `PromotionInteraction` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `promotion_id` INTEGER NOT NULL, `user_id` TEXT NOT NULL, `system_guid` TEXT NOT NULL, `environment` TEXT NOT NULL, `session_id` TEXT NOT NULL, `action_type` TEXT NOT NULL, `action_id` TEXT, `action_name` TEXT, `step_id` INTEGER, `question_id` INTEGER, `answer` TEXT, `timestamp` INTEGER NOT NULL)",
            "CREATE INDEX `index_PromotionInteraction_promotion_id_user_id_system_guid_environment` ON `PromotionInteraction` (`promotion_id`, `user_id`, `system_guid`, `environment`)",
            "INSERT INTO `UserAttributes` VALUES ('plan', 'gold')",
            "INSERT INTO `kv` (`kv_key`, `value`) VALUES ('user_id', 'u1')",
            "INSERT INTO `tracked_event_impressions` VALUES (7, 'u1', 'guid', 'prod', 's0', 3, 1000)",
        ).forEach { db.execSQL(it) }
        // Writing the SQLite user_version as 5 is what makes the store's open treat the file as an
        // older schema and upgrade it.
        db.version = 5
        // Closed so this handle is not still open on the same file when the store opens it.
        db.close()

        val store = createStore()
        // "guid" and "prod" match the seeded impression's system_guid and environment, so that row
        // belongs to the scope the store reads.
        store.customerId = "guid"
        store.environment = "prod"
        store.initSession()
        store.init()

        // Version 8 shows the upgrade ran to the current schema rather than stopping at 5.
        assertEquals(8, version(store))
        // u1 can only come from the seeded kv row, and gold from the seeded UserAttributes row, so
        // both tables kept their data.
        assertEquals("u1", store.userId)
        assertEquals("gold", store.properties["plan"])
        // The 6→7 rebuild keeps the old count under its last session.
        assertEquals(3, store.getEventCount(7, "other", "PreviousSession"))
    }
}
