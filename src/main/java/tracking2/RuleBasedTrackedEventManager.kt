package tracking2

import app.cache.SessionInfo
import app.conditions.ConditionNodeFactory
import app.event.ActionEventPayload
import app.event.AppTypeSurvey
import app.interaction.EventDispatcher
import app.logging.SdkLogger
import app.model.settings.ConditionNode
import app.report.AnalyticsEventType
import app.report.EventManager
import app.report.EventPayloadBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Evaluates condition-based tracked-element rules.
 */
class RuleBasedTrackedEventManager(
    val rules: List<ConditionNode>,
    val store: EventDispatcher,
    val config: SessionInfo,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope. The work runs on the
     * IO dispatcher.
     */
    val scope      = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var samplingJob: Job?  = null

    // Checked by the sampling loop; while set, rules are not evaluated.
    @Volatile var evaluationPaused: Boolean = false

    init {
        if (rules.isNotEmpty()) {
            SdkLogger.info(
                "WMRuleBasedTrackedEventManager: Initialised with ${rules.size} rule-based event(s). Starting sampling."
            )
        }
    }

    /**
     * Evaluates a single rule:
     * - Condition met (transition false -> true): send the engaged-element event and store it.
     * - Otherwise only the last result is remembered.
     */
    fun evaluateRule(rule: ConditionNode) {
        // A rule with no condition is never evaluated and keeps its last stored result.
        val tree = rule.condition ?: return
        // The evaluator is built on first use and cached on the tree, so later ticks reuse it.
        val nodes = tree.node ?: run {
            val built = ConditionNodeFactory.create(tree.root)
            tree.node = built
            built
        }

        val result = nodes.evaluate()

        // Only trigger on the false -> true transition
        if (!rule.enabled && result) {
            SdkLogger.debug(
                "WMRuleBasedTrackedEventManager: Rule condition met for '${rule.label}' (id=${rule.elementId}). Sending event and storing in DB."
            )
            val objectName = rule.label ?: ""
            val objectId   = rule.elementId.toString()

            val payload = ActionEventPayload(AppTypeSurvey.WMEventTypeEngagedElement, null)
            payload.objectId   = objectId
            payload.ownerType  = "engagedElementsSet"
            payload.objectName = objectName
            payload.objectData = null
            payload.ownerName  = "Site-Wide"
            payload.type       = "engagedElement"
            EventManager.enqueue(EventPayloadBuilder(AnalyticsEventType.WMEventTypeEngagedElement, payload))
            store.saveTrackedElement(rule.elementId, config.sessionId)
        }
        // This is stored on every tick, so a false result re-arms the rule for the next rising
        // edge.
        rule.enabled = result
    }

    /**
     * Samples every rule once a second until [scope] is cancelled.
     */
    suspend fun runRefreshLoop() = RuleSamplingLoop(this).run(scope)

}
