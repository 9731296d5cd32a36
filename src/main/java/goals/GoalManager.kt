package goals

import app.conditions.ConditionNodeFactory
import app.event.ActionEventPayload
import app.event.AppTypeSurvey
import app.logging.SdkLogger
import app.model3.Experience
import app.report.AnalyticsEventType
import app.report.EventManager
import app.report.EventPayloadBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * Registers a deployed experience's goals and polls them every second to detect when a goal is
 * reached, i.e. when the goal's condition tree changes from `false` to `true`. Each such
 * transition invokes [onGoalReached] and enqueues a goal-reach analytics event.
 *
 * ## Lifecycle
 * - [register] adds goals and starts [GoalSampler] if it isn't already running.
 * - While [evaluationPaused] is `true` the sampler skips evaluation, but the registered goals remain in
 *   [activeGoals].
 * - [shutdown] cancels the scope and clears all state; later [register] calls are ignored.
 */
internal class GoalManager {
    /**
     * With SupervisorJob, a failed sampling coroutine does not cancel the scope, so a later
     * register() can launch a new one.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var samplingJob: Job? = null

    /**
     * Keyed by goal id, so one goal id is tracked once even if several experiences list it.
     */
    val activeGoals = ConcurrentHashMap<Int, ActiveGoal>()

    /**
     * When `true`, the sampling loop skips evaluation. Defaults to `false`. Goals stay registered
     * and are evaluated again as soon as this returns to `false`.
     */
    @Volatile
    var evaluationPaused: Boolean = false


    var onGoalReached: ((goalId: Int, experienceId: Int) -> Unit)? = null

    /**
     * Register the goals of [experience]. Goals without a condition tree are skipped with a
     * warning; already-active goal ids are ignored. If at least one goal was newly registered,
     * the sampling loop is started if it isn't already running.
     *
     * @param experience The deployed experience whose goals to register.
     *   The experience id is used in log lines and carried in goal-reach analytics events.
     * @param playID The id of the play currently running, reported with the goal-reach event.
     */
    @Synchronized
    fun register(experience: Experience, playID: String?) {
        // After shutdown() the scope is cancelled for good, and a launch here would never run.
        if (!scope.isActive) {
            SdkLogger.warn(
                "WMGoalManager: register() called after stop() - ignoring goals of deployable ${experience.experienceId}."
            )
            return
        }

        if (experience.goals.isEmpty()) {
            return
        }

        var newCount = 0
        for (goal in experience.goals) {
            if (goal.conditions == null) {
                SdkLogger.warn(
                    "WMGoalManager: Goal '${goal.name}' (id=${goal.id}, deployable=${experience.experienceId}) " +
                    "has no condition tree - will not be evaluated."
                )
                continue
            }

            // putIfAbsent keeps the first registration, so a re-registered goal keeps its original
            // experience and playId.
            val existing = activeGoals.putIfAbsent(goal.id, ActiveGoal(experience, goal, playID))
            if (existing == null) {
                newCount++
                SdkLogger.debug(
                    "WMGoalManager: Started evaluating goal '${goal.name}' (id=${goal.id}, deployable=${experience.experienceId})."
                )
            }
        }

        if (newCount > 0) {
            SdkLogger.debug(
                "WMGoalManager: Registered $newCount goal(s) for deployable ${experience.experienceId}. Active goals: ${activeGoals.size}"
            )
            // Start sampling if it isn't already running.
            if (samplingJob == null || !samplingJob!!.isActive) {
                // Also relaunches when an earlier job has ended, such as after a failure.
                samplingJob = scope.launch {
                    GoalSampler(this@GoalManager).sample(this)
                }
                SdkLogger.debug("WMGoalManager: Sampling started.")
            }
        }
    }

    /**
     * Stop the sampling loop and cancel the manager's scope. After this returns, [activeGoals] is
     * empty and further [register] calls are ignored.
     */
    @Synchronized
    fun shutdown() {
        // Both this and register() are @Synchronized, so no registration can slip in between the
        // teardown steps.
        samplingJob?.cancel()
        samplingJob = null
        for (entry in activeGoals.values) {
            entry.goal.conditions?.node?.dispose()
            SdkLogger.debug(
                "WMGoalManager: Stopped evaluating goal '${entry.goal.name}' (id=${entry.goal.id}, deployable=${entry.experience.experienceId})."
            )
        }
        activeGoals.clear()
        // Cancelling the scope last makes every later register() return at its isActive check.
        scope.cancel()
        SdkLogger.debug("WMGoalManager: Manager stopped.")
    }

    /**
     * Evaluate [activeGoal]'s condition tree once. When the result changes from `false` to `true`,
     * invoke [onGoalReached] and enqueue a goal-reach analytics event. The root node is built on
     * first use and cached on the condition tree.
     *
     * Goals without a condition tree are skipped silently. Exceptions are caught and logged by
     * [GoalSampler], so a single bad condition tree never halts the whole sampling loop.
     */
    fun evaluate(activeGoal: ActiveGoal) {
        val goalConfig = activeGoal.goal
        val tree = goalConfig.conditions ?: return
        
        // The node is built once and stored on the tree, so later ticks reuse it instead of
        // rebuilding.
        val rootNode = tree.node ?: run {
            val node = ConditionNodeFactory.create(tree.root)
            tree.node = node
            node
        }
        val result = rootNode.evaluate()

        // Fire only on a false -> true transition of the condition result.
        if (!goalConfig.reached && result == true) {
            SdkLogger.debug(
                "WMGoalManager: Goal reached '${goalConfig.name}' (id=${goalConfig.id}, deployable=${activeGoal.experience.experienceId}). Sending goalReach event."
            )
            // The callback runs on the sampler's IO thread, before the analytics event is
            // enqueued.
            onGoalReached?.invoke(goalConfig.id, activeGoal.experience.experienceId)
            val experience = activeGoal.experience
            val playId = activeGoal.playId
            // Deployable type codes: 1 = task, 14 = shoutout, 19 = business flow
            val appType = when (experience.getKind()) {
                1 -> AppTypeSurvey.WMEventAppTypeTask
                14 -> AppTypeSurvey.WMEventAppTypeShoutout
                19 -> AppTypeSurvey.WMEventAppTypeBizFlow
                else -> AppTypeSurvey.WMEventAppTypeNone
            }
            val payload = ActionEventPayload(appType, null)
            payload.objectId = goalConfig.id.toString()
            payload.objectName = goalConfig.name
            // Example: an experienceId of 42 is sent as the Long 42.
            payload.ownerId = experience.experienceId.toLong()
            payload.ownerName = experience.name
            payload.ownerType = when (experience.getKind()) {
                1 -> "task"
                14 -> "shoutout"
                19 -> "bizFlow"
                else -> null
            }
            // Counts every goal of the experience, including goals skipped at registration for
            // lacking a condition tree.
            payload.total = experience.goals.size
            payload.isMain = goalConfig.isMainGoal
            payload.pageId = playId
            EventManager.enqueue(EventPayloadBuilder(AnalyticsEventType.WMEventTypeGoalReach, payload))
        }

        // Remember this tick's result for the next transition check.
        goalConfig.reached = result
    }

}
