/*
 * Drives a SurveyView, built by PromotionViewFactory from the SURVEY JSON (experience 42, seven
 * questions on three pages plus a thank-you page), inside a plain ComponentActivity. show wraps
 * the view in a FrameLayout, makes it the content view and lays the screen out. Each click is
 * followed by idle, so queued main-looper work and layout finish before any assertion. Answers are
 * read back from the view's surveyStore, keyed by question id as a Long. Actions the view reports
 * through its PromotionCallback collect in actions, and tearDown empties PromotionState.viewStores
 * and unloads DI so that tests start from nothing.
 */
package survey

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import app.action3.ItemAction
import app.callback.PromotionCallback
import app.callback.PromotionViewFactory
import app.di.AppModules
import app.callback.PromotionState
import app.overlay.SurveyView
import app.survey.SurveyConfig
import com.google.android.material.chip.Chip
import com.synotor.common.di.WMDI
import com.synotor.sdk.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import survey.ui.BooleanAnswer
import survey.ui.MultiChoiceAnswer
import survey.ui.NumberAnswer
import survey.ui.SingleChoiceAnswer
import survey.ui.TextAnswer

/**
 * A survey of kind 4 shown through PromotionViewFactory, as the overlay shows it, and answered
 * through its rows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SurveyJobsTest {
    private lateinit var activity: ComponentActivity
    /**
     * Every ItemAction the view hands to the callback, in order; closeAndBackKeyDismiss checks
     * their types.
     */
    private val actions = mutableListOf<ItemAction>()

    @Before
    fun setUp() {
        WMDI.ensureStarted(org.robolectric.RuntimeEnvironment.getApplication(), listOf(AppModules.appModule())) { }
        // setup takes the activity through create, start and resume, so content views set on it
        // are attached to a live window.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // The view model stores are kept per experience id for the whole process.
        PromotionState.viewStores.values.forEach { it.store.clear() }
        // Without this, a later test showing the same experience id would start with this test's
        // answers, as answersSurviveRecreationForTheSameExperience shows happens within one test.
        PromotionState.viewStores.clear()
        WMDI.unload()
    }

    /**
     * Edits the JSON as text, so the replacements depend on SURVEY's exact spacing. replace
     * changes every match, so with id = 77 the option "No" of question 4, also written "Id": 42,
     * gets id 77 as well.
     */
    private fun config(fullPage: Boolean = false, id: Int = 42) = SurveyConfig(JSONObject(SURVEY.replace("\"isFullPage\": false", "\"isFullPage\": $fullPage").replace("\"Id\": 42", "\"Id\": $id")))

    private fun show(config: SurveyConfig): SurveyView {
        // The cast throws ClassCastException if the factory returns another view type for this
        // config.
        val view = PromotionViewFactory.createViewForType(
            config, activity, RelativeLayout.LayoutParams(0, 0), PromotionCallback { actions += it }, null,
        ) as SurveyView
        // setContentView replaces the previous content, so showing a second survey detaches the
        // first.
        activity.setContentView(FrameLayout(activity).apply { addView(view) })
        idle()
        return view
    }

    private fun idle() = activity.idleLaidOut()

    private fun SurveyView.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun SurveyView.next() = findViewById<Button>(R.id.next)!!
    /**
     * The answers held by the view's store, not what its rows display.
     */
    private fun SurveyView.answers() = surveyStore.answerFlow.value.answers
    private fun SurveyView.rows() = findViewById<RecyclerView>(R.id.optionsRv)!!
    /**
     * Idling after the click lets the next page's rows be bound before the test looks them up.
     */
    private fun SurveyView.goNext() { next().performClick(); idle() }

    @Test
    fun showsAsPopupCardBelowTheTop() {
        val view = show(config())
        // The card is taken to be the SurveyView's last child.
        val card = view.getChildAt(view.childCount - 1)
        // The popup card is the screen height divided by 1.28 and truncated; for example, 2400
        // pixels would give 1875.
        assertEquals((activity.resources.displayMetrics.heightPixels / 1.28).toInt(), card.layoutParams.height)
        // Page 1 holds question 1 (info "Welcome") and question 2 (mark). Pages 1 to 3 come from
        // the pageNumber settings and the thank-you page makes 4.
        assertEquals("Step 1 of 4", view.text(R.id.step))
        assertEquals("Welcome", view.text(R.id.title))
    }

    @Test
    fun showsAsFullPage() {
        val view = show(config(fullPage = true))
        val card = view.getChildAt(view.childCount - 1)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, card.layoutParams.height)
        assertEquals("Step 1 of 4", view.text(R.id.step))
    }

    @Test
    fun eachQuestionTypeTakesAnAnswer() {
        // Full page, so every row of a page is laid out on the small test screen.
        val view = show(config(fullPage = true))
        // The chip labelled 7 belongs to mark question 2 and is stored as NumberAnswer(7) under
        // key 2L.
        view.all<Chip>().first { it.text.toString() == "7" }.performClick(); idle()
        assertEquals(NumberAnswer(7), view.answers()[2L])
        view.goNext()

        val bar = view.all<RatingBar>(R.id.ratingBar).single()
        // The listener is called directly with fromUser true, as a drag would call it; single()
        // also checks that page 2 shows exactly one rating bar.
        bar.onRatingBarChangeListener.onRatingChanged(bar, 4f, true); idle()
        assertEquals(NumberAnswer(4), view.answers()[3L])
        (view.all<View>(R.id.selectableControl)[1].parent as View).performClick(); idle()
        assertEquals(SingleChoiceAnswer("42"), view.answers()[4L])
        view.goNext()

        // Selects both options of question 5, so the set holds 51 and 52.
        view.all<CheckBox>(R.id.selectableControl).forEach { (it.parent as View).performClick(); idle() }
        assertEquals(MultiChoiceAnswer(linkedSetOf(51L, 52L)), view.answers()[5L])
        // Dislike gives a false boolean answer to question 6.
        view.all<ImageView>(R.id.btnDislike).single().performClick(); idle()
        assertEquals(BooleanAnswer(false), view.answers()[6L])
        // Setting the text alone, with no click, records the answer to question 7.
        view.all<EditText>(R.id.etAnswer).single().setText("More colours"); idle()
        assertEquals(TextAnswer("More colours"), view.answers()[7L])
    }

    @Test
    fun nextStaysDisabledWhileARequiredAnswerIsMissing() {
        val view = show(config())
        // Required mark question 2 is unanswered, so Next starts disabled.
        assertFalse(view.next().isEnabled)
        // performClick calls the listener even on a disabled button, so staying on step 1 shows
        // that the view checks the page in its click handling, not only through isEnabled.
        view.goNext()
        assertEquals("Step 1 of 4", view.text(R.id.step))

        view.all<Chip>().first { it.text.toString() == "3" }.performClick(); idle()
        assertTrue(view.next().isEnabled)
    }

    @Test
    fun multiChoiceSecondToggleRefreshesTheNextButton() {
        val view = show(config())
        view.all<Chip>().first { it.text.toString() == "3" }.performClick(); idle()
        view.goNext()
        val bar = view.all<RatingBar>(R.id.ratingBar).single()
        bar.onRatingBarChangeListener.onRatingChanged(bar, 2f, true); idle()
        view.goNext()

        (view.all<CheckBox>(R.id.selectableControl)[0].parent as View).performClick(); idle()
        // After the first toggle, option 51 is selected and required question 5 passes.
        assertTrue(view.next().isEnabled)
        (view.all<CheckBox>(R.id.selectableControl)[0].parent as View).performClick(); idle()
        // The first toggle selected the option and the second removed it: the required answer is
        // empty again, so Next is disabled again.
        assertTrue(view.answers()[5L] is MultiChoiceAnswer)
        assertFalse(view.next().isEnabled)
    }

    @Test
    fun backReturnsToThePreviousPage() {
        val view = show(config())
        // Back is hidden on the first page.
        assertEquals(View.GONE, view.findViewById<View>(R.id.back)!!.visibility)
        view.all<Chip>().first { it.text.toString() == "9" }.performClick(); idle()
        view.goNext()
        assertEquals("Step 2 of 4", view.text(R.id.step))

        view.findViewById<View>(R.id.back)!!.performClick(); idle()
        assertEquals("Step 1 of 4", view.text(R.id.step))
        // Going back keeps answer 9, because answers live in the store rather than in the page's
        // rows.
        assertEquals(NumberAnswer(9), view.answers()[2L])
    }

    @Test
    fun thankYouPageIsTheLastPageAndSubmits() {
        val view = show(config())
        val submitted = mutableListOf<Map<Long, survey.ui.Answer>>()
        // Called with the whole answer map when Submit is pressed on the last page.
        view.onSubmitFired = { submitted += it }
        view.all<Chip>().first { it.text.toString() == "5" }.performClick(); idle()
        view.goNext()
        val bar = view.all<RatingBar>(R.id.ratingBar).single()
        bar.onRatingBarChangeListener.onRatingChanged(bar, 5f, true); idle()
        view.goNext()
        view.all<CheckBox>(R.id.selectableControl).forEach { (it.parent as View).performClick(); idle() }
        // Page 3 still reads Next because the thank-you page follows it; optional questions 6 and
        // 7 are left unanswered.
        assertEquals("Next", view.next().text.toString())
        view.goNext()

        assertEquals("Step 4 of 4", view.text(R.id.step))
        assertEquals("Thanks!", view.text(R.id.title))
        assertEquals("Submit", view.next().text.toString())
        view.goNext()
        // One press of Submit gives exactly one submission.
        assertEquals(1, submitted.size)
        assertEquals(NumberAnswer(5), submitted[0][2L])
    }

    @Test
    fun closeAndBackKeyDismiss() {
        val view = show(config())
        view.findViewById<View>(R.id.close)!!.performClick()
        assertTrue(view.handleBackPress())
        // The close button and the back key each report one action of type "close", in that order.
        assertEquals(listOf("close", "close"), actions.map { it.type })
    }

    @Test
    fun answersSurviveRecreationForTheSameExperience() {
        // Id 77 is used only in this test, so the answers found later come from this test's own
        // store.
        val first = show(config(id = 77))
        first.all<Chip>().first { it.text.toString() == "4" }.performClick(); idle()

        val second = show(config(id = 77))
        // The second view is built from scratch, and answer 4 reaches it only through the store
        // kept for experience 77.
        assertEquals(NumberAnswer(4), second.answers()[2L])
    }

    companion object {
        // QuestionType codes: 1 free text, 2 single, 3 multi, 4 mark, 5 info, 6 rating, 7 boolean.
        val SURVEY = """
            {"Id": 42, "Name": "Feedback", "Surveys": [{"Id": 9001, "Name": "Feedback",
              "Settings": {"HeaderColor": "#1E3A8A", "enableThankYouPage": true, "isFullPage": false,
                           "CustomPages": {"ThankYouPage": {"title": "Thanks!", "description": "We got it."}}},
              "Questions": [
                {"Id": 1, "QuestionIndex": 0, "QuestionType": 5, "Title": "Welcome", "Settings": {"pageNumber": "1"}},
                {"Id": 2, "QuestionIndex": 1, "QuestionType": 4, "Title": "How likely?", "IsRequired": true, "Settings": {"pageNumber": "1"}},
                {"Id": 3, "QuestionIndex": 2, "QuestionType": 6, "Title": "Rate us", "IsRequired": true, "Settings": {"pageNumber": "2", "scale": "5"}},
                {"Id": 4, "QuestionIndex": 3, "QuestionType": 2, "Title": "Pick one", "Settings": {"pageNumber": "2"},
                 "Answers": [{"Id": 41, "Title": "Yes"}, {"Id": 42, "Title": "No"}]},
                {"Id": 5, "QuestionIndex": 4, "QuestionType": 3, "Title": "Pick many", "IsRequired": true, "Settings": {"pageNumber": "3"},
                 "Answers": [{"Id": 51, "Title": "A"}, {"Id": 52, "Title": "B"}]},
                {"Id": 6, "QuestionIndex": 5, "QuestionType": 7, "Title": "Useful?", "Settings": {"pageNumber": "3"}},
                {"Id": 7, "QuestionIndex": 6, "QuestionType": 1, "Title": "Anything else?", "Settings": {"pageNumber": "3"}}
              ]}]}
        """.trimIndent()
    }
}
