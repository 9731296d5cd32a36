/*
 * Unit tests of AnswerValidator.validate and SurveyMapper.buildSurvey. validate checks a page's
 * questions against an answer map keyed by question id and fails the page if any required question
 * lacks a fitting answer. buildSurvey takes SurveyParser.parseSurvey's output for an experience
 * JSON and groups the questions into numbered pages. The fixture questions carry ids 1 to 6, which
 * the map keys 1L to 6L in the tests refer to.
 */
package survey

import app.comment.SurveyParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import survey.ui.AnswerValidator
import survey.ui.BooleanAnswer
import survey.ui.BooleanQuestion
import survey.ui.FreeTextQuestion
import survey.ui.InfoQuestion
import survey.ui.MarkQuestion
import survey.ui.MultiChoiceAnswer
import survey.ui.NumberAnswer
import survey.ui.OptionUiModel
import survey.ui.OptionsQuestion
import survey.ui.RatingItem
import survey.ui.SingleChoiceAnswer
import survey.ui.SurveyMapper
import survey.ui.TextAnswer

/**
 * The validation rules behind the Next button, and how questions are grouped into pages.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SurveyRulesTest {
    private val text = FreeTextQuestion(1, "t", null, null, null, true)
    private val single = OptionsQuestion(2, "s", null, arrayListOf(OptionUiModel(21, "a")), false, null, true)
    private val multi = OptionsQuestion(3, "m", null, arrayListOf(OptionUiModel(31, "a")), true, null, true)
    private val rating = RatingItem(4, "r", null, 5, null, null, null, null, null, true)
    /**
     * A mark question over 1 to 10.
     */
    private val mark = MarkQuestion(5, "k", null, 1..10, null, null, null, true)
    private val like = BooleanQuestion(6, "b", null, null, null, null, true)

    @Test
    fun requiredAnswersMustHoldAValue() {
        // Whitespace-only text fails and " x " passes, so the check ignores surrounding blanks but
        // does not require the text to be trimmed.
        assertFalse(AnswerValidator.validate(listOf(text), mapOf(1L to TextAnswer("   "))))
        assertTrue(AnswerValidator.validate(listOf(text), mapOf(1L to TextAnswer(" x "))))
        assertFalse(AnswerValidator.validate(listOf(single), mapOf(2L to SingleChoiceAnswer(" "))))
        assertTrue(AnswerValidator.validate(listOf(single), mapOf(2L to SingleChoiceAnswer("21"))))
        // An empty selection does not answer a required multi-choice question.
        assertFalse(AnswerValidator.validate(listOf(multi), mapOf(3L to MultiChoiceAnswer(linkedSetOf()))))
        assertTrue(AnswerValidator.validate(listOf(multi), mapOf(3L to MultiChoiceAnswer(linkedSetOf(31L)))))
        // A rating of 0 fails, while mark 1, the lowest value of its range, passes.
        assertFalse(AnswerValidator.validate(listOf(rating), mapOf(4L to NumberAnswer(0))))
        assertTrue(AnswerValidator.validate(listOf(mark), mapOf(5L to NumberAnswer(1))))
        // Any boolean answers a like/dislike question, dislike included.
        assertTrue(AnswerValidator.validate(listOf(like), mapOf(6L to BooleanAnswer(false))))
    }

    @Test
    fun missingOrWrongKindOfAnswerFailsOnlyRequiredQuestions() {
        // A required question with no entry in the map fails.
        assertFalse(AnswerValidator.validate(listOf(like), emptyMap()))
        // A text "5" does not answer a rating question even though it reads as a number; the
        // answer's kind must match.
        assertFalse(AnswerValidator.validate(listOf(rating), mapOf(4L to TextAnswer("5"))))
        // An optional question and an info question pass with no answers at all.
        assertTrue(AnswerValidator.validate(listOf(text.copy(isRequired = false), InfoQuestion("i", null, false, null)), emptyMap()))
        // One failing question among passing ones fails the page.
        assertFalse(AnswerValidator.validate(listOf(mark, like), mapOf(5L to NumberAnswer(3))))
    }

    /**
     * Wraps the question JSON in an experience with id 9 and the given settings (empty by
     * default), then parses and maps it.
     */
    private fun survey(questions: String, settings: String = "{}") =
        SurveyMapper.buildSurvey(SurveyParser.parseSurvey(JSONObject("""{"Id": 9, "Settings": $settings, "Questions": [$questions]}""")))

    @Test
    fun questionsAreGroupedByPageNumberAndRenumbered() {
        val ui = survey("""
            {"Id": 1, "QuestionIndex": 2, "QuestionType": 1, "Title": "c", "Settings": {"pageNumber": "5"}},
            {"Id": 2, "QuestionType": 1, "Title": "d", "Settings": {"pageNumber": "5"}},
            {"Id": 3, "QuestionIndex": 0, "QuestionType": 1, "Title": "e", "Settings": {"pageNumber": "5"}},
            {"Id": 4, "QuestionIndex": 1, "QuestionType": 1, "Title": "a", "Settings": {"pageNumber": "2"}},
            {"Id": 5, "QuestionIndex": 3, "QuestionType": 1, "Title": "x"}
        """)
        // Pages 2, 4 (no page number) and 5 become 1, 2 and 3.
        assertEquals(listOf(1, 2, 3), ui.pages.map { it.pageIndex })
        // Every page reports the same total, here 3.
        assertEquals(listOf(3, 3, 3), ui.pages.map { it.totalPages })
        // Within page 5, questions 3 and 1 come in QuestionIndex order (0, then 2), and question
        // 2, which has no index, comes after them.
        assertEquals(listOf(listOf(4L), listOf(5L), listOf(3L, 1L, 2L)),
            ui.pages.map { p -> p.items.map { (it as FreeTextQuestion).questionId } })
    }

    @Test
    fun thankYouPageIsAppendedWithDefaultTexts() {
        val ui = survey("""{"Id": 1, "QuestionType": 1, "Title": "a", "Settings": {"pageNumber": "1"}}""",
            """{"enableThankYouPage": true}""")
        assertEquals(2, ui.pages.size)
        val last = ui.pages[1]
        assertEquals(2, last.totalPages)
        // With the thank-you page enabled but no texts given, the extra page gets these default
        // title and description strings and counts toward totalPages.
        assertEquals(InfoQuestion("Thank you!", "Your response has been recorded.", true, null), last.items.single())
    }

    @Test
    fun ratingWithoutScaleAndUnknownTypesAreDropped() {
        val ui = survey("""
            {"Id": 1, "QuestionType": 6, "Title": "r", "Settings": {"pageNumber": "1"}},
            {"Id": 2, "QuestionType": 99, "Title": "u", "Settings": {"pageNumber": "1"}},
            {"Id": 3, "QuestionType": 6, "Title": "s", "Settings": {"pageNumber": "1", "scale": "7"}},
            {"Id": 4, "QuestionType": 4, "Title": "m", "Settings": {"pageNumber": "1"}}
        """)
        // The rating without a scale and type 99 are dropped, leaving one page with two items.
        val items = ui.pages.single().items
        assertEquals(7, (items[0] as RatingItem).scale)
        // A mark question with no range in its settings gets 1..10.
        assertEquals(1..10, (items[1] as MarkQuestion).range)
        assertEquals(2, items.size)
    }
}
