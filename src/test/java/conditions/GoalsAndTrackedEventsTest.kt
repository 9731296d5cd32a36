/*
 * Tests that goals and rule-based tracked events enqueue one event when a condition turns true.
 * setUp starts DI and marks EventManager ready and sending, so events stay in its queue and can be
 * read back through queued(). Each test evaluates its condition three times: before the window
 * variable is set, after it is set, and once more. One queued event proves that only the change
 * from false to true sends.
 */
package conditions

import app.cache.SessionInfo
import app.di.AppModules
import app.interaction.EventDispatcher
import app.model3.Experience
import app.report.EventManager
import app.report.EventPayloadBuilder
import app.synotor.conditions.ConditionsTree
import com.synotor.common.di.WMDI
import goals.GoalManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tracking2.RuleBasedTrackedEventManager
import app.model.settings.ConditionNode as TrackedRule

/**
 * Goals and rule-based tracked events: a condition turning true sends one event.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GoalsAndTrackedEventsTest {
    private lateinit var store: EventDispatcher
    private lateinit var session: SessionInfo

    /**
     * Holds only while the window variable step equals done.
     */
    private val holds = """{"nodeType":"And","Nodes":[{"Settings":{"funcName":"WindowVarEquals","funcArgs":{"WindowVarName":"step","WindowVarInput":"done"}}}]}"""

    @Before
    fun setUp() {
        WMDI.ensureStarted(RuntimeEnvironment.getApplication(), listOf(AppModules.appModule())) { }
        store = WMDI.koin().get()
        session = WMDI.koin().get()
        // Events stay queued: the sender is marked busy, so nothing is posted.
        synchronized(EventManager.queue) { EventManager.queue.clear() }
        EventManager.ready = true
        EventManager.sending = true
    }

    @After
    fun tearDown() {
        synchronized(EventManager.queue) { EventManager.queue.clear() }
        EventManager.flushJob?.cancel()
        EventManager.sending = false
        EventManager.ready = false
        WMDI.unload()
    }

    /**
     * The queue is shared with the sender, so it is read under its own lock and copied.
     */
    private fun queued(): List<EventPayloadBuilder> = synchronized(EventManager.queue) { EventManager.queue.map { it.event } }

    @Test
    fun goalReachedSendsGoalReachOnce() {
        val experience = Experience(JSONObject("""{"Id":42,"Name":"Tour","Goals":[{"Id":5,"Name":"Done","IsMainGoal":true,"Settings":{"Conditions":$holds}}]}"""))
        val manager = GoalManager()
        // With evaluation paused, only the explicit evaluate calls below run the goal.
        manager.evaluationPaused = true
        manager.register(experience, "play-1")
        val goal = manager.activeGoals.getValue(5)

        // The first call sees step unset and sends nothing; the third call repeats a true result
        // and sends no second event.
        manager.evaluate(goal)
        store.setValue("step", "done")
        manager.evaluate(goal)
        manager.evaluate(goal)
        manager.shutdown()

        val event = queued().single().eventData
        assertEquals("5", event.objectId)
        assertEquals(42L, event.ownerId)
        assertEquals("Tour", event.ownerName)
        // The play id passed to register becomes the event's page id.
        assertEquals("play-1", event.pageId)
        assertTrue(event.isMain)
    }

    @Test
    fun trackedEventRuleSendsEngagedElementOnRisingEdge() {
        val rule = TrackedRule(9, "Checkout", ConditionsTree(JSONObject(holds)))
        val manager = RuleBasedTrackedEventManager(listOf(rule), store, session)

        manager.evaluateRule(rule)
        store.setValue("step", "done")
        // The rule turns true here, which sends its event and records one impression for event 9.
        manager.evaluateRule(rule)
        manager.evaluateRule(rule)

        val event = queued().single().eventData
        assertEquals("9", event.objectId)
        assertEquals("Checkout", event.objectName)
        assertEquals("engagedElementsSet", event.ownerType)
        assertEquals("Site-Wide", event.ownerName)
        // The impression is what EventWasReached conditions count.
        assertEquals(1, store.getEventCount(9, session.sessionId, "CurrentSession"))
    }
}
