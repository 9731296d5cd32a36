/*
 * Runs the manager's sampling loop: while the given scope is active, every rule is evaluated once
 * per pass unless evaluation is paused, and then the loop waits one second. An exception from one
 * rule is logged and does not stop the remaining rules or later passes.
 */
package tracking2

import synotor.core.ErrorFormatter
import app.logging.SdkLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Internal sampling loop for [RuleBasedTrackedEventManager].
 *
 * Polls every second while active and evaluates all registered rules unless the manager is paused.
 */
internal class RuleSamplingLoop(private val manager: RuleBasedTrackedEventManager) {

    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            if (!manager.evaluationPaused) {
                for (rule in manager.rules) {
                    try {
                        manager.evaluateRule(rule)
                    } catch (e: Exception) {
                        SdkLogger.error(
                            ErrorFormatter.formatMessage(
                                e,
                                StringBuilder("WMRuleBasedTrackedEventManager: Error evaluating rule for '")
                                    .append(rule.label).append("': ")
                            )
                        )
                    }
                }
            }
            // The wait runs even while paused, so a paused manager still rechecks the flag once a
            // second.
            delay(1000)
        }
    }
}
