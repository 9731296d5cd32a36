package goals

import app.logging.SdkLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Fixed-rate sampler that drives [GoalManager]'s goal evaluation.
 */
internal class GoalSampler(private val manager: GoalManager) {

    /**
     * Runs the sampling loop until [scope] is cancelled. Evaluates every active goal tree each
     * tick (skipping the tick entirely while [GoalManager.evaluationPaused]), then waits 1 second.
     */
    suspend fun sample(scope: CoroutineScope) {
        while (scope.isActive) {
            // Paused is read once per tick, so a change takes effect on the next tick. Goals stay
            // registered meanwhile.
            if (!manager.evaluationPaused) {
                for (activeGoal in manager.activeGoals.values) {
                    // The per-goal catch means one failing goal skips only itself, and the rest of
                    // the tick and the loop continue.
                    try {
                        manager.evaluate(activeGoal)
                    } catch (e: Exception) {
                        SdkLogger.error(
                            "WMGoalManager: Error evaluating goal '${activeGoal.goal.name}': ${e.message}"
                        )
                    }
                }
            }
            // The wait follows evaluation, so a tick period is one second plus evaluation time.
            // Cancellation throws here and ends the loop.
            delay(1000)
        }
    }
}
