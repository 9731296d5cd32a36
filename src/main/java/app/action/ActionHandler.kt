/*
 * Turns a user's action on an experience into a dispatcher interaction, an optional timed data
 * entry, an analytics event and at most one navigation callback. handleAction runs these steps in
 * that order. Each branch of its type switch picks the event to send: a click from buildEvent, or
 * a close event with a reason. It also picks the callback to fire, and every branch except play*
 * then calls onAction. buildEvent sits in the companion so the click payload is built the same way
 * in every branch.
 */
package app.action

import android.content.Intent
import android.net.Uri
import app.event.ActionEventPayload
import app.event.AppTypeSurvey
import app.event.EventCloseReason
import app.inspector.AppInspector
import app.interaction.EventDispatcher
import app.interaction.Interaction
import app.logging.SdkLogger
import app.action3.MultiactionAction
import app.cache.DataEntry
import app.model3.Experience
import app.report.AnalyticsEventType
import app.report.EventPayloadBuilder
import synotor.core.ErrorFormatter

/**
 * Routes a multiaction action to analytics events and the optional callbacks.
 */
class ActionHandler(
    private val appType: AppTypeSurvey,
    private val onEvent: (EventPayloadBuilder) -> Unit,
    private val dispatcher: EventDispatcher,
    private val onClose: (() -> Unit)? = null,
    private val onNext: (() -> Unit)? = null,
    private val onBack: (() -> Unit)? = null,
    private val onPlayItem: ((Int) -> Unit)? = null,
    // handleAction 끝에서 호출되는 공통 훅 (play* 액션은 제외).
    private val onAction: ((MultiactionAction) -> Unit)? = null,
    private val onOpenMenu: (() -> Unit)? = null,
) {
    /**
     * Requires action.type to be non-null, since the interaction reads it with !!. Both dispatches
     * happen before any event or callback, even for types the switch does not know.
     */
    fun handleAction(experience: Experience, action: MultiactionAction) {
        dispatcher.dispatch(
            Interaction(
                promotionId = experience.experienceId,
                actionType = action.type!!,
                actionId = action.id,
                actionName = action.name,
            ),
        )
        val data = action.data
        if (data != null) {
            // A positive duration becomes an absolute deadline: durationMs 5000 read at clock time
            // 1000 gives expiry 6000. A zero or negative duration stores -1.
            val expiry = if (data.durationMs > 0) System.currentTimeMillis() + data.durationMs else -1L
            dispatcher.dispatch(data.key, DataEntry(expiry, data.value))
        }

        // Types are matched as exact strings. Unknown types fall to else, which still emits a
        // click event and still reaches onAction.
        when (action.type) {
            "clickNext", "next", "nextStep" -> {
                onEvent(buildEvent(experience, action))
                onNext?.invoke()
            }
            "remindMeNextDay", "remindMeNextTime" -> {
                // Remind-me actions send a close event with the remind-later reason instead of a
                // click event, and they use the handler's own appType.
                val eventData = ActionEventPayload(appType, experience).apply {
                    reason = EventCloseReason.WMEventCloseReasonRemindMeLater
                }
                onEvent(EventPayloadBuilder(AnalyticsEventType.WMEventTypeClose, eventData))
                onClose?.invoke()
            }
            "previousStep", "back" -> {
                onEvent(buildEvent(experience, action))
                onBack?.invoke()
            }
            "playShoutOut", "playBf", "playSurvey" -> {
                onEvent(buildEvent(experience, action))
                onPlayItem?.invoke(action.itemId)
                // Returning here skips onAction, so play* actions never reach the shared
                // after-action hook.
                return
            }
            "openMenu" -> {
                onEvent(buildEvent(experience, action))
                onOpenMenu?.invoke()
            }
            "url" -> {
                onEvent(buildEvent(experience, action))
                // Blank or whitespace-only links become null, so nothing is opened, though the
                // click event above has already been sent.
                val link = action.params?.get("link")?.trim()?.ifEmpty { null }
                if (link != null) {
                    // With no current activity the URL is silently not opened, and onAction still
                    // runs afterwards.
                    val activity = AppInspector.getInstance().findCurrentActivity()
                    if (activity != null) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(intent)
                        } catch (e: Exception) {
                            SdkLogger.error(
                                ErrorFormatter.formatMessage(
                                    e,
                                    StringBuilder("WMActionHandler: failed to open URL '").append(link).append("': "),
                                ),
                            )
                        }
                    }
                }
            }
            "close", "destroy" -> {
                // Only the exact name "X-Button" is reported as an X-button close; every other
                // close or destroy counts as a clicked-close.
                val closeReason = when (action.name) {
                    "X-Button" -> EventCloseReason.WMEventCloseReasonClickedXBttn
                    else -> EventCloseReason.WMEventCloseReasonClickedClose
                }
                val eventData = ActionEventPayload(appType, experience).apply { this.reason = closeReason }
                val eventType = AnalyticsEventType.WMEventTypeClose
                onEvent(EventPayloadBuilder(eventType, eventData))
                onClose?.invoke()
            }
            else -> {
                onEvent(buildEvent(experience, action))
            }
        }
        onAction?.invoke(action)
    }

    companion object {
        /**
         * Always tags the payload with the UI-action app type rather than the handler's appType.
         * It reports actionType as "link" whenever params contains a link key, whatever the
         * action's own type. The owner id is the experience id widened to Long.
         */
        fun buildEvent(experience: Experience, action: MultiactionAction): EventPayloadBuilder {
            val eventData = ActionEventPayload(AppTypeSurvey.WMEventAppTypeUiAction, experience).apply {
                this.actionType = if (action.params?.containsKey("link") == true) "link" else action.type
                this.objectName = action.name
                this.objectId = action.id
                this.ownerName = experience.name
                this.ownerId = experience.experienceId.toLong()
            }
            return EventPayloadBuilder(AnalyticsEventType.WMEventTypeClick, eventData)
        }
    }
}
