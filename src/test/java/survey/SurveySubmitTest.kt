/*
 * Runs a whole survey the way the scheduler starts it: it sets up the store's session, lets
 * EventManager accept events while holding them in its queue, starts SurveyJobsTest.SURVEY,
 * answers and submits it, and then reads the queued events and the stored interaction. It also
 * checks that the runner and the view are gone. tearDown resets EventManager's shared fields and
 * the view stores, which would otherwise outlive the test.
 */
package survey

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.RatingBar
import androidx.activity.ComponentActivity
import app.di.AppModules
import app.event.DeepLinkCallback
import app.interaction.EventDispatcher
import app.interaction.SurveySubmitQuery
import app.callback.PromotionState
import app.overlay.SurveyView
import app.report.AnalyticsEventType
import app.report.EventManager
import app.survey.SurveyConfig
import com.google.android.material.chip.Chip
import com.synotor.common.di.WMDI
import com.synotor.sdk.R
import java.time.Duration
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
import session.PageLoader

/**
 * A survey started by the player (as startItemByID does), answered and submitted.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SurveySubmitTest {
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        WMDI.ensureStarted(RuntimeEnvironment.getApplication(), listOf(AppModules.appModule())) { }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // The view model stores are kept per experience id for the whole process.
        PromotionState.viewStores.values.forEach { it.store.clear() }
        PromotionState.viewStores.clear()
        EventManager.flushJob?.cancel()
        EventManager.ready = false
        EventManager.sending = false
        EventManager.queue.clear()
        WMDI.unload()
    }

    private fun idle() = activity.idleLaidOut()


    private fun SurveyView.goNext() { findViewById<Button>(R.id.next)!!.performClick(); idle() }

    @Test
    fun submitSendsEventsStoresInteractionsAndCloses() {
        val store: EventDispatcher = WMDI.koin().get()
        store.customerId = "guid"
        store.environment = "prod"
        store.initSession()
        store.init()
        // The scheduler that starts the survey belongs to this loader, which is given the prepared
        // store.
        val loader = PageLoader(null, null, store, WMDI.koin().get())
        // Events are taken only once the session is ready; "sending" holds them in the queue.
        EventManager.queue.clear()
        EventManager.ready = true
        EventManager.sending = true
        loader.scheduler.startSurvey(SurveyConfig(JSONObject(SurveyJobsTest.SURVEY)), DeepLinkCallback.Api)
        idle()
        // The scheduler attaches the view itself, so it is found by searching the window; the !!
        // fails the test if nothing was shown.
        val view = findSurvey(activity.window.decorView)!!

        // Mark 8 for question 2, then rating 3 on page 2, then both options of question 5;
        // optional question 4 stays unanswered.
        view.all<Chip>().first { it.text.toString() == "8" }.performClick(); idle()
        view.goNext()
        val bar = view.all<RatingBar>(R.id.ratingBar).single()
        bar.onRatingBarChangeListener.onRatingChanged(bar, 3f, true); idle()
        view.goNext()
        view.all<CheckBox>(R.id.selectableControl).forEach { (it.parent as View).performClick(); idle() }
        // The first press leaves page 3 for the thank-you page, and the second press, on Submit
        // there, submits.
        view.goNext()
        view.goNext()
        // Lets main-looper tasks delayed by up to two seconds run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // One survey-level event, then mark, rating and one per selected option.
        val submitted = EventManager.queue.map { it.event }.filter { it.eventKind == AnalyticsEventType.WMEventTypeSubmitted }
        assertEquals(listOf("survey", "question", "question", "question", "question"), submitted.map { it.eventData.toJson().getString("type") })
        assertTrue(submitted.all { it.eventData.total == 4 })
        // 5 and "B" match the multi-choice question's id and its second option's title in SURVEY,
        // looked up under experience 42 for the current session.
        assertTrue(store.checkSurveySubmit(42, SurveySubmitQuery(store.sessionId, null, 5, "B")))
        assertEquals(null, loader.scheduler.currentRunner)
        // After submitting, the scheduler has no current runner and the window holds no
        // SurveyView.
        assertEquals(null, findSurvey(activity.window.decorView))
    }

    /**
     * Depth-first search that returns the first SurveyView found, or null.
     */
    private fun findSurvey(v: View): SurveyView? {
        if (v is SurveyView) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findSurvey(v.getChildAt(i))?.let { return it }
        return null
    }

}
