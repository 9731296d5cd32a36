/*
 * Answers rule questions about what the user already did with surveys, SWT, launcher and shout-out
 * content: whether it was seen, interacted with or submitted, in the current or the previous
 * session. `evaluate` sends survey parameters to `isSurveySubmitted` or `isSeenInSession`, and
 * action parameters to `isInteracted` or `isSeenInSession`. These helpers query the lazily
 * resolved interaction store with the id parsed from `targetDeployableId`. When the caller is on
 * the main thread, each store lookup runs on the IO dispatcher while the caller blocks until it
 * finishes. An unparseable id, an unknown scope or a failed survey or interaction lookup counts as
 * "did not happen".
 */
package conditions

import android.os.Looper
import app.conditions.ConditionNode
import synotor.core.ErrorFormatter
import app.interaction.SurveySubmitQuery
import app.logging.SdkLogger
import app.model.ActionParams
import app.model.SurveyAnswerParams
import app.model2.PromotionInteraction
import app.synotor.conditions.RuleNode
import com.synotor.common.di.WMKoinComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.koin.mp.KoinPlatformTools

class InteractionCondition(ruleNode: RuleNode) : ConditionNode(ruleNode), WMKoinComponent {
    val interactions by lazy(KoinPlatformTools.defaultLazyMode()) {
        EventDispatcherProvider(this).invoke()
    }

    val sessionInfo by lazy(KoinPlatformTools.defaultLazyMode()) {
        SessionInfoProvider(this).invoke()
    }

    /**
     * These strings are compared with `sessionScope` from the rule. Any other scope value makes
     * the session-based checks return false.
     */
    val currentSessionKey = "CurrentSession"
    val previousSessionKey = "PreviousSession"

    override fun evaluate(): Boolean {
        val params = condition
        if (params is SurveyAnswerParams) {
            return when (params.funcName) {
                "SurveyWasNotSeen" -> !isSeenInSession(params)
                "SurveyWasSeen" -> isSeenInSession(params)
                "SurveyWasNotSubmitted" -> !isSurveySubmitted(params)
                "SurveyWasSubmitted" -> isSurveySubmitted(params)
                else -> false
            }
        } else if (params is ActionParams) {
            when (params.funcName) {
                "SWTWasInteracted", "LauncherWasInteracted", "ShoutOutWasInteracted" ->
                    return isInteracted(params)
                "SWTWasNotInteracted", "LauncherWasNotInteracted", "ShoutOutWasNotInteracted" ->
                    return !isInteracted(params)
                "SWTWasSeen", "LauncherWasSeen", "ShoutOutWasSeen" ->
                    return isSeenInSession(params)
                "SWTWasNotSeen", "LauncherWasNotSeen", "ShoutOutWasNotSeen" ->
                    if (!isSeenInSession(params)) return true
            }
        }
        return false
    }

    fun isSurveySubmitted(surveyNode: SurveyAnswerParams): Boolean {
        val surveyId = surveyNode.targetDeployableId?.toIntOrNull() ?: return false
        val questionId = surveyNode.questionId?.toIntOrNull()
        // A non-empty answer value is used first, then a non-empty label. If both are empty, the
        // query has no answer filter.
        val answerValue = surveyNode.answerValue?.takeIf { it.isNotEmpty() }
            ?: surveyNode.answerLabel?.takeIf { it.isNotEmpty() }

        // An answer cannot be checked without the question it belongs to, so a rule with an answer
        // but no numeric question id fails.
        if (questionId == null && answerValue != null) return false

        val query = SurveySubmitQuery(
            sessionId = interactions.sessionId,
            sessionScope = surveyNode.sessionScope,
            questionId = questionId,
            answerValue = answerValue
        )
        return try {
            // On the main thread, `runBlocking(Dispatchers.IO)` runs the lookup on an IO thread
            // while this thread waits for the result. Other threads call it directly.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runBlocking(Dispatchers.IO) {
                    interactions.checkSurveySubmit(surveyId, query)
                }
            } else {
                interactions.checkSurveySubmit(surveyId, query)
            }
        } catch (e: Exception) {
            SdkLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("failed to check survey submit "))
            )
            false
        }
    }

    /**
     * With "CurrentSession", this is true when the screen's last interaction belongs to the
     * current session. With "PreviousSession", it is true only when an interaction exists and came
     * from a different session. Lookup exceptions are not caught here.
     */
    fun isSeenInSession(actionNode: ActionParams): Boolean {
        val screenId = actionNode.targetDeployableId?.toIntOrNull() ?: return false
        val scope = actionNode.sessionScope
        val lastSessionId: String? = if (Looper.myLooper() == Looper.getMainLooper()) {
            runBlocking(Dispatchers.IO) {
                interactions.getLastPageInteractionSessionId(screenId)
            }
        } else {
            interactions.getLastPageInteractionSessionId(screenId)
        }
        if (scope == currentSessionKey) {
            return lastSessionId == sessionInfo.sessionId
        }
        if ((scope == previousSessionKey) && (lastSessionId != null) && (lastSessionId != sessionInfo.sessionId)) {
            return true
        }
        return false
    }

    fun isInteracted(actionNode: ActionParams): Boolean {
        val id = actionNode.targetDeployableId?.toIntOrNull() ?: return false
        val actionId = actionNode.actionId ?: return false
        val sessionScope = actionNode.sessionScope
        val isCurrentSession = sessionScope == this.currentSessionKey
        // Rejecting unknown scopes here means the store is never asked a question it has no
        // session flag for.
        if (!isCurrentSession && (sessionScope != this.previousSessionKey)) return false
        val sessionId = sessionInfo.sessionId
        val interaction: PromotionInteraction? = try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runBlocking(Dispatchers.IO) {
                    interactions.getLastPageInteractionByActionNameAndType(
                        id,
                        actionId,
                        sessionId, isCurrentSession
                    )
                }
            } else {
                interactions.getLastPageInteractionByActionNameAndType(
                    id,
                    actionId, sessionId, isCurrentSession
                )
            }
        } catch (e: Exception) {
            SdkLogger.error(
                ErrorFormatter.formatMessage(e, StringBuilder("failed to get last interaction by action name and type "))
            )
            null
        }
        return interaction != null
    }

}
