package app.callback

import androidx.core.text.HtmlCompat
import app.action.QuestionSubmitResult
import app.action.SurveyEventFactory
import app.action3.SynoTorAction
import app.cache.coroutine.DismissFlowAction
import app.cache.coroutine.SlotResultHandler
import app.event.ActionEventPayload
import app.event.AppTypeSurvey
import app.interaction.Interaction
import app.logging.SynoTorLogger
import app.overlay.SurveyView
import app.comment.QuestionType
import app.report.AnalyticsEventType
import app.report.EventPayloadBuilder
import app.survey.SurveyConfig
import app.util2.HtmlUtils
import org.json.JSONObject
import survey.ui.Answer
import survey.ui.BooleanAnswer
import survey.ui.MultiChoiceAnswer
import survey.ui.NumberAnswer
import survey.ui.SingleChoiceAnswer
import survey.ui.TextAnswer
import survey.ui.ViewModelStoreHolder

/**
 * A presentable promotion that renders a native survey overlay.
 *
 * When the survey is submitted, the answers are reported as analytics events
 * and interactions, and the current runner is closed.
 */
class SurveyPromotion(
    config: SurveyConfig,
    dismissAction: DismissFlowAction,
    slotHandler: SlotResultHandler,
) : OverlayPresenter(config, dismissAction, slotHandler) {
    /**
     * One-shot flag: when set, the next dispatchAction keeps this promotion's view store instead
     * of clearing it, and resets the flag.
     */
    var suppressRemoval = false

    /**
     * Hooks the submit callback of the survey view.
     */
    fun create() {
        (contentView as? SurveyView)?.let {
            it.onSubmitFired = this::onSubmit
        } ?: run {
            SynoTorLogger.error("WMSurveyPromotion", "create called but promotion view was not created")
        }
    }

    override fun dispatchAction(
        action: SynoTorAction,
        userInitiated: Boolean,
    ) {
        val promotionId = config.experienceId
        super.dispatchAction(action, userInitiated)

        // The flag is consumed here, so only one dispatch is exempt; every later dispatch clears
        // and removes the store for this promotion id.
        if (suppressRemoval) {
            suppressRemoval = false
        } else {
            (PromotionState.viewStores.remove(promotionId) as ViewModelStoreHolder?)?.store?.clear()
        }
    }

    private fun onSubmit(answers: Map<Long, Answer>) {
        // Nothing is reported, and the runner is not closed, unless the callback is a
        // SlotResultHandler.
        val handler = callback as? SlotResultHandler ?: return
        val survey = handler.survey
        val deepLinkType = handler.deepLinkType
        val flowController = handler.flowController
        val eventDispatcher = flowController.eventTracker
        val base = ActionEventPayload(AppTypeSurvey.WMEventAppTypeSurvey, survey).apply {
            pageInit = deepLinkType
        }

        val submittedType = AnalyticsEventType.WMEventTypeSubmitted
        val allEvents = mutableListOf<EventPayloadBuilder>()
        val interactionEvents = mutableListOf<EventPayloadBuilder>()

        // The survey-level submitted event always goes first, ahead of any per-question events.
        allEvents += EventPayloadBuilder(submittedType, base)
        // One-based position of the next reported question. It is also the basis for the total
        // written into every event.
        var index = 1

        // Unanswered questions are skipped without using up an index. A missing survey or question
        // list sends only the survey-level event.
        survey.survey?.questions?.forEach { question ->
            val answer = answers[question.id] ?: return@forEach

            val result: QuestionSubmitResult? =
                question.run {
                    when (questionType) {
                        QuestionType.FREE_TEXT -> {
                            (answer as? TextAnswer)?.let { textAnswer ->
                                val event =
                                    SurveyEventFactory.create(survey, question, index).apply {
                                        stringValue = textAnswer.value
                                    }
                                QuestionSubmitResult(
                                    events = listOf(EventPayloadBuilder(submittedType, event)),
                                    answerValues = listOf(textAnswer.value),
                                    extraIndexOffset = 0,
                                )
                            } ?: QuestionSubmitResult(emptyList(), emptyList(), 0)
                        }

                        QuestionType.SINGLE_CHOICE -> {
                            (answer as? SingleChoiceAnswer)?.let { choiceAnswer ->
                                val selectedAnswerId = choiceAnswer.value.toLongOrNull()
                                val selectedOption =
                                    selectedAnswerId?.let { answerId ->
                                        question.answers.find { it.id == answerId }
                                    }
                                // Option titles are HTML; reduce them to a single line of plain text
                                val answerText =
                                    HtmlCompat.fromHtml(
                                        selectedOption?.title?.let { title -> HtmlUtils.fromHtmlToText(title) }.orEmpty(),
                                        0,
                                    ).toString().replace("\n", "").trim()

                                val event =
                                    SurveyEventFactory.create(survey, question, index).apply {
                                        stringValue = answerText
                                        appObjectId = selectedAnswerId
                                    }
                                QuestionSubmitResult(
                                    events = listOf(EventPayloadBuilder(submittedType, event)),
                                    answerValues = listOf(answerText),
                                    extraIndexOffset = 0,
                                )
                            } ?: QuestionSubmitResult(emptyList(), emptyList(), 0)
                        }

                        // Both the event value and the object id are "1"/1 or "0"/0, while the
                        // interaction gets "Yes" or "No".
                        QuestionType.BOOLEAN -> {
                            (answer as BooleanAnswer).let { booleanAnswer ->
                                val value = if (booleanAnswer.value) 1L else 0L
                                val stringValue = if (booleanAnswer.value) "1" else "0"
                                val event =
                                    SurveyEventFactory.create(survey, question, index).apply {
                                        this.stringValue = stringValue
                                        appObjectId = value
                                    }
                                QuestionSubmitResult(
                                    events = listOf(EventPayloadBuilder(submittedType, event)),
                                    answerValues = listOf(if (booleanAnswer.value) "Yes" else "No"),
                                    extraIndexOffset = 0,
                                )
                            }
                        }

                        QuestionType.MARK,
                        QuestionType.RATING,
                        -> {
                            (answer as NumberAnswer).let { numberAnswer ->
                                val event =
                                    SurveyEventFactory.create(survey, question, index).apply {
                                        // The score is sent both as the int value and as the
                                        // object id.
                                        intValue = numberAnswer.value.toInt()
                                        appObjectId = numberAnswer.value
                                    }
                                QuestionSubmitResult(
                                    events = listOf(EventPayloadBuilder(submittedType, event)),
                                    answerValues = listOf(numberAnswer.value.toString()),
                                    extraIndexOffset = 0,
                                )
                            }
                        }

                        QuestionType.MULTI_CHOICE -> {
                            (answer as MultiChoiceAnswer).let { multiAnswer ->
                                val texts = mutableListOf<String>()
                                // One event per selected option, all with the same index. The
                                // extra offset moves the next question past them. For example,
                                // index 3 with two selections leaves the next question at 5. With
                                // no selections the offset is -1, so the index does not move.
                                val events =
                                    multiAnswer.selectedIds.map {
                                        val answerId = it.toLong()
                                        val option = question.answers.find { option -> option.id == answerId }
                                        val answerText =
                                            HtmlCompat.fromHtml(
                                                option?.title?.let { title -> HtmlUtils.fromHtmlToText(title) }.orEmpty(),
                                                0,
                                            ).toString().replace("\n", "").trim()
                                        texts += answerText

                                        EventPayloadBuilder(
                                            submittedType,
                                            SurveyEventFactory.create(
                                                survey,
                                                question,
                                                index,
                                            ).apply {
                                                stringValue = answerText
                                                appObjectId = answerId
                                            },
                                        )
                                    }
                                QuestionSubmitResult(
                                    events = events,
                                    answerValues = texts,
                                    extraIndexOffset = multiAnswer.selectedIds.size - 1,
                                )
                            }
                        }

                        // A null result sends no events or interactions and does not advance the
                        // index.
                        QuestionType.INFO -> null

                        // Unlike INFO, an untyped question still uses up an index, with nothing to
                        // report.
                        null -> {
                            SynoTorLogger.debug(
                                "Question ${question.id} has no type, skipping event creation",
                            )
                            QuestionSubmitResult(emptyList(), emptyList(), 0)
                        }
                    }
                }

            result?.let { r ->
                interactionEvents += r.events
                // Advances by 1 for single-value questions, or by the number of selections for
                // multi-choice.
                index += 1 + r.extraIndexOffset
                // One interaction per answer value, so a multi-choice answer sends one per
                // selected option.
                r.answerValues.forEach { answerValue ->
                    val interaction =
                        Interaction(
                            promotionId = survey.experienceId,
                            actionType = "submit",
                            questionId = question.id?.toInt(),
                            answer = answerValue,
                        )
                    eventDispatcher.dispatch(interaction)
                }
            }
        }

        allEvents += interactionEvents

        // Total is the number of index positions used. For example, a text answer followed by a
        // two-option multi-choice ends with index 4, which gives a total of 3. It is set on every
        // event, including the survey-level one.
        allEvents.forEach { it.eventData.total = index - 1 }

        // Events are sent only after the total is set, so each one carries the final count.
        allEvents.forEach { flowController.sendPlayEvent(it) }

        val closeAction =
            SynoTorAction(
                null,
                JSONObject().put("type", "close").put("name", "submit"),
            )

        // The close must be dispatched before the runner reference is cleared below.
        flowController.currentRunner?.dispatchAction(
            action = closeAction,
            userInitiated = true,
        )
        flowController.currentRunner = null
        flowController.host.reset()
    }
}
