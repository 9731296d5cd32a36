/*
 * Tests the condition engine end to end. Small JSON helpers build function nodes and And or Or
 * groups. createNode turns the JSON into a tree node, and ConditionNodeFactory.create turns that
 * into an evaluable condition. Conditions that read user data, session counters or stored
 * impressions first start the DI container, then write into the EventDispatcher store and the
 * SessionInfo it provides. tearDown unloads DI, so each test starts from an empty store.
 */
package conditions

import android.os.Build
import app.cache.AppInfo
import app.cache.DataEntry
import app.cache.SessionInfo
import app.conditions.AnyListParser
import app.conditions.ConditionNodeFactory
import app.di.AppModules
import app.inspector.AppInspector
import app.interaction.EventDispatcher
import app.model.DateInputParams
import app.synotor.conditions.ConditionsTree
import app.tracking.InteractionTracker
import com.google.gson.Gson
import com.synotor.common.di.WMDI
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import synotor.config.Language

/**
 * The condition engine: trees parsed from the data file's JSON and evaluated on the device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ConditionRulesTest {

    /**
     * The name is used both as the node Id and as the funcName.
     */
    private fun fn(name: String, args: String = "{}") =
        """{"Id":"$name","Settings":{"funcName":"$name","funcArgs":$args}}"""

    /**
     * Type 1 folds as And and Type 2 as Or, as andOrFolding traces.
     */
    private fun group(type: Int, vararg nodes: String) =
        """{"Type":$type,"Nodes":[${nodes.joinToString(",")}]}"""

    /**
     * A date in 2000 is always in the past, so DateFrom always holds and DateUntil never does;
     * they serve as fixed true and false leaves.
     */
    private val yes = fn("DateFrom", """{"DateInput":"01/01/2000"}""")
    private val no = fn("DateUntil", """{"DateInput":"01/01/2000"}""")

    /**
     * Two factories share a name: the qualified one parses JSON into a node, and the imported one
     * wraps that node so it can evaluate.
     */
    private fun build(json: String) = ConditionNodeFactory.create(app.synotor.conditions.ConditionNodeFactory.createNode(JSONObject(json))!!)

    private fun eval(json: String) = build(json).evaluate()

    /**
     * The EventDispatcher it returns holds window variables, session counts, stored data and
     * impressions.
     */
    private fun startKoin(): EventDispatcher {
        WMDI.ensureStarted(RuntimeEnvironment.getApplication(), listOf(AppModules.appModule())) { }
        return WMDI.koin().get()
    }

    @After
    fun tearDown() {
        WMDI.unload()
    }

    @Test
    fun andOrFolding() {
        // And(yes, Or(no, yes)) is And(true, true), so true; with Or(no, no) the inner group is
        // false, so the whole is false.
        assertTrue(eval(group(1, yes, group(2, no, yes))))
        assertFalse(eval(group(1, yes, group(2, no, no))))
        assertTrue(eval(group(2, no, yes)))
        // leftSon and rightSon are children too; nodeType overrides Type.
        assertFalse(eval("""{"Type":1,"leftSon":$yes,"rightSon":$no}"""))
        // nodeType Or wins over Type 1, so one true child is enough.
        assertTrue(eval("""{"Type":1,"nodeType":"Or","Nodes":[$no,$yes]}"""))
    }

    @Test
    fun emptyGroupsAndUnknownFunctions() {
        // An And with no children holds.
        assertTrue(eval("""{"nodeType":"And","Nodes":[]}"""))
        // An unknown funcName is dropped while parsing, so it neither fails nor passes a group.
        val tree = ConditionsTree(JSONObject(group(1, no, fn("NoSuchFunction"))))
        assertEquals(1, tree.root.children.size)
        assertFalse(ConditionNodeFactory.create(tree.root).evaluate())
        // Once its unknown child is dropped, the group is empty and holds.
        assertTrue(eval(group(1, fn("NoSuchFunction"))))
        // A single Func tree is wrapped under a group; a group with only a Root is that Root.
        val func = ConditionsTree(JSONObject("""{"nodeType":"Func","Settings":{"funcName":"DateFrom","funcArgs":{"DateInput":"01/01/2000"}}}"""))
        assertTrue(func.root.children.single() is DateInputParams)
        // The empty funcName does not make a function node, and parsing returns the Root's node.
        val rooted = app.synotor.conditions.ConditionNodeFactory.createNode(JSONObject("""{"funcName":"","Root":$yes}"""))
        assertTrue(rooted is DateInputParams)
    }

    @Test
    fun anyLists() {
        // Quoted entries keep their inner spaces.
        assertEquals(listOf("a", "b c"), AnyListParser.parse("Any(\"a\",\"b c\")"))
        // HTML-escaped quotes are read like plain quotes.
        assertEquals(listOf("x", "y"), AnyListParser.parse("Any(&quot;x&quot;,&quot;y&quot;)"))
        // Text without the Any wrapper becomes a one-item list.
        assertEquals(listOf("plain"), AnyListParser.parse("plain"))
        assertEquals(emptyList<String>(), AnyListParser.parse("Any()"))
        // With a null list, noneMatch is false whatever the predicate.
        assertFalse(AnyListParser.noneMatch({ true }, null))

        val store = startKoin()
        store.setValue("plan", "gold")
        // The user id U2 is what the UserID conditions below compare against.
        WMDI.koin().get<SessionInfo>().appInfo = AppInfo(RuntimeEnvironment.getApplication(), "U2")
        // plan is gold, which is in the list, so Equals holds and NotEquals fails.
        assertTrue(eval(fn("WindowVarEquals", """{"WindowVarName":"plan","WindowVarInput":"Any(\"silver\",\"gold\")"}""")))
        assertFalse(eval(fn("WindowVarNotEquals", """{"WindowVarName":"plan","WindowVarInput":"Any(\"silver\",\"gold\")"}""")))
        // User ids compare without case; a list entry that is a pattern matches by search.
        assertTrue(eval(fn("UserIDEquals", """{"UserIDVarInput":"Any(\"u1\",\"u2\")"}""")))
        // U2 is neither u1 nor u3, so NotEquals holds.
        assertTrue(eval(fn("UserIDNotEquals", """{"UserIDVarInput":"Any(\"u1\",\"u3\")"}""")))
        // ^x does not match U2, but 2$ does, and one matching entry is enough.
        assertTrue(eval(fn("UserIDLike", """{"UserIDVarInput":"Any(\"^x\",\"2$\")"}""")))
    }

    @Test
    fun deviceAndClockConditions() {
        // Using the current year keeps DateIsYear true whenever the test runs.
        val year = Calendar.getInstance().get(Calendar.YEAR).toString()
        assertTrue(eval(fn("DateIsYear", """{"DateInput":"$year"}""")))
        assertFalse(eval(fn("DateEquals", """{"DateInput":"01/01/2000"}""")))
        // HH:mm is zero-padded, so comparing the strings orders them like the times, and the
        // expected results are derived the same way.
        val now = SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Date())
        // The reference time must differ from now, so exactly one of From and Until holds.
        val other = if (now == "12:00") "12:01" else "12:00"
        assertEquals(now > other, eval(fn("TimeFrom", """{"TimeInput":"$other"}""")))
        assertEquals(now < other, eval(fn("TimeUntil", """{"TimeInput":"$other"}""")))

        // Versions compare as dotted numbers: release 15 is newer than 14.1 and older than 15.0.1.
        assertEquals("15", Build.VERSION.RELEASE)
        assertTrue(eval(fn("OsVersionBigger", """{"OsVersionInput":"14.1"}""")))
        assertTrue(eval(fn("OsVersionSmaller", """{"OsVersionInput":"15.0.1"}""")))

        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setModel("X1")
        // The device reads as manufacturer and model joined by a space, so the entry Acme X1
        // matches.
        assertTrue(eval(fn("DeviceModelIncludes", """{"DeviceModelInput":["Other","Acme X1"]}""")))
        // NotLike is false here, so the pattern ^acme matched Acme X1 without regard to case.
        assertFalse(eval(fn("DeviceModelNotLike", """{"DeviceModelInput":"^acme"}""")))

        val locale = Locale.getDefault()
        // The default locale is process-wide, so it is restored at once after the check.
        Locale.setDefault(Locale.CANADA_FRENCH)
        assertTrue(eval(fn("LocaleEquals", """{"LocaleInput":"fr-CA"}""")))
        Locale.setDefault(locale)

        // The inspector singleton is created before the camera condition is evaluated, and here
        // that condition sees camera access as Not Approved.
        AppInspector.getInstance()
        assertTrue(eval(fn("CameraAccessEquals", """{"CameraAccess":"Not Approved"}""")))
    }

    @Test
    fun userAndSessionConditions() {
        val store = startKoin()
        val session = WMDI.koin().get<SessionInfo>()
        // With four sessions, Bigger than 3 holds.
        store.sessionCount = 4
        assertTrue(eval(fn("NumberOfSessionsBigger", """{"NumberOfSessionsVarInput":"3"}""")))
        // The input 4.0 is not treated as equal to a count of 4.
        assertFalse(eval(fn("NumberOfSessionsEquals", """{"NumberOfSessionsVarInput":"4.0"}""")))
        assertTrue(eval(fn("SessionTimeSmaller", """{"SessionTimeVarInput":"100000"}""")))
        assertFalse(eval(fn("SessionTimeBigger", """{"SessionTimeVarInput":"-1"}""")))

        store.put("tier", DataEntry(-1L, "gold"))
        // The stored value gold matches the condition's DataValue.
        assertTrue(eval(fn("SynoTorDataEquals", """{"DataKey":"tier","DataValue":"gold"}""")))
        // No entry exists under the key none, so NotExists holds.
        assertTrue(eval(fn("SynoTorDataNotExists", """{"DataKey":"none"}""")))

        store.setValue("count", "5")
        // The count 5 is below 10, and one list entry satisfying Smaller is enough, even though
        // abc is not a number.
        assertTrue(eval(fn("WindowVarSmaller", """{"WindowVarName":"count","WindowVarInput":"Any(\"abc\",\"10\")"}""")))

        // Event counts are the tracked-event impressions of this session; both bounds are strict.
        store.updateSession(7, session.sessionId)
        // Two impressions of event 7 give a count of 2: MoreThan 1 holds, and LessThan 2 fails
        // because the bound is strict.
        store.updateSession(7, session.sessionId)
        assertTrue(eval(fn("EventWasReachedMoreThan", """{"TargetEventId":"7","Count":"1","SessionScope":"CurrentSession"}""")))
        assertFalse(eval(fn("EventWasReachedLessThan", """{"TargetEventId":"7","Count":"2","SessionScope":"CurrentSession"}""")))

        session.currentLanguage = Gson().fromJson("""{"shortName":"fr"}""", Language::class.java)
        // The short name fr matches FR without regard to case, and ^f matches it, so NotLike
        // fails.
        assertTrue(eval(fn("LanguageEquals", """{"LanguageName":"FR"}""")))
        assertFalse(eval(fn("LanguageNotLike", """{"LanguageName":"^f"}""")))

        // incoming-integration looks the id up as a key in the data file JSON: 12 is present and
        // true, 13 is absent.
        session.dataFileJson = JSONObject("""{"12":true}""")
        assertTrue(eval(fn("incoming-integration", """{"id":"12"}""")))
        assertFalse(eval(fn("incoming-integration", """{"id":"13"}""")))
    }

    @Test
    fun interactionConditions() {
        val store = startKoin()
        val session = WMDI.koin().get<SessionInfo>()
        val seenNow = fn("ShoutOutWasSeen", """{"TargetDeployableId":"5","SessionScope":"CurrentSession"}""")
        // Before any impression, the shout-out counts as not seen.
        assertFalse(eval(seenNow))
        // The shout-out is a stored item; showing it records an impression in this session.
        runBlocking(Dispatchers.IO) {
            store.dataStore.getDatabase()!!.openHelper.writableDatabase.execSQL(
                "INSERT INTO Promotion (promotion_id, deployableType, revision_id, content, settings) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(5, 14, "1", "", "{}")
            )
        }
        // One impression of item 5 in the current session makes seenNow hold.
        store.dispatch(5, session.sessionId)
        assertTrue(eval(seenNow))
        // The impression belongs to the current session, so nothing was seen in a previous one.
        assertTrue(eval(fn("ShoutOutWasNotSeen", """{"TargetDeployableId":"5","SessionScope":"PreviousSession"}""")))
        // An impression of the same item does not count as a survey submission.
        assertFalse(eval(fn("SurveyWasSubmitted", """{"TargetDeployableId":"5","SessionScope":"CurrentSession"}""")))
    }

    @Test
    fun screenConditions() {
        val wait = build(fn("WaitDurationInSeconds", """{"Seconds":"1.5"}"""))
        // The wait node starts false and holds only once 1.5 seconds of looper time have passed.
        assertFalse(wait.evaluate())
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        assertTrue(wait.evaluate())
        // resolve restarts the wait, so the node is false again.
        wait.resolve()
        assertFalse(wait.evaluate())

        val touched = build(fn("InteractionOnScreenEquals", """{"Interaction":"true"}"""))
        assertFalse(touched.evaluate())
        InteractionTracker.onUserInteraction()
        assertTrue(touched.evaluate())
        // A node built after the interaction, asking for no interaction, holds.
        assertTrue(eval(fn("InteractionOnScreenEquals", """{"Interaction":"false"}""")))

        val inspector = AppInspector.getInstance()
        inspector.activityRef = WeakReference(Robolectric.buildActivity(android.app.Activity::class.java).setup().get())
        // updateScreenName records the first activity as the current screen.
        inspector.screenIdTracker.updateScreenName()
        val moved = build(fn("ScreenTransitionEquals", """{"Transition":"true"}"""))
        assertFalse(moved.evaluate())
        // Evaluating twice on the same screen stays false; evaluating alone does not count as a
        // transition.
        assertFalse(moved.evaluate())
        inspector.activityRef = WeakReference(Robolectric.buildActivity(OtherActivity::class.java).setup().get())
        inspector.screenIdTracker.updateScreenName()
        // Switching to an activity of another class and recording it makes the transition hold.
        assertTrue(moved.evaluate())
    }

    /**
     * A distinct class gives the second screen a name different from the first.
     */
    class OtherActivity : android.app.Activity()
}
