/*
 * Evaluates screen rules that depend on state kept per condition id in shared singletons: screen
 * transitions, wait timers and on-screen interactions. `evaluate` reads and updates that state on
 * every call, and `resolve` clears the state for this condition from all three trackers.
 */
package conditions

import app.inspector.ActivityRegistryProvider
import app.conditions.ConditionNode
import app.model.SingleKeyLookupParams
import app.synotor.conditions.RuleNode
import app.screen.ScreenTransitionTracker
import app.tracking.InteractionTracker
import app.wait.WaitTimer

class ScreenCondition(ruleNode: RuleNode) : ConditionNode(ruleNode) {

    override fun evaluate(): Boolean {
        val params = condition as? SingleKeyLookupParams ?: return false
        val opName = params.funcName
        val value = params.singleKeyLookup ?: return false
        val conditionId = condition.id

        return when (opName) {
            "ScreenTransitionEquals" -> {
                // `toBoolean` is true only for "true", ignoring case. Any other value switches the
                // check off, so the condition passes.
                if (!value.toBoolean()) {
                    true
                } else synchronized(ScreenTransitionTracker) {
                    // Without an id there is no key to store the starting screen under, so the
                    // transition can never be detected.
                    if (conditionId.isEmpty()) return@synchronized false
                    val registry = ActivityRegistryProvider.getRegistry()
                    val currentScreen = registry.screenTracker.currentScreenId()
                    val savedScreen = ScreenTransitionTracker.lastScreens[conditionId]
                    // The first evaluation only records the current screen and fails. For example,
                    // it stores screen A and returns false. Later calls return false while the
                    // screen is still A, and true once it becomes B, at which point this
                    // condition's entry is reset.
                    if (savedScreen == null) {
                        ScreenTransitionTracker.lastScreens[conditionId] = currentScreen
                        false
                    } else {
                        val changed = savedScreen != currentScreen
                        if (changed) ScreenTransitionTracker.reset(conditionId)
                        changed
                    }
                }
            }
            "WaitDurationInSeconds" -> {
                val seconds = value.toDoubleOrNull()
                // For example, "1.5" becomes 1500 ms. Negative, NaN, infinite or unparseable
                // values give null, and the condition fails.
                val millis = seconds?.takeIf { it.isFinite() && it >= 0.0 }?.times(1000.0)?.toLong()
                millis != null && WaitTimer.elapsed(millis, conditionId)
            }
            "InteractionOnScreenEquals" -> {
                // Only a "true" value requires an interaction on the screen. Any other value
                // passes.
                if (value.toBoolean()) InteractionTracker.isOnScreen(conditionId) else true
            }
            else -> false
        }
    }

    override fun resolve() {
        val conditionId = condition.id
        // Only the `WaitTimer` removal is done under that object's lock. The other two trackers
        // are reset without it here.
        synchronized(WaitTimer) { WaitTimer.remove(conditionId) }
        ScreenTransitionTracker.reset(conditionId)
        InteractionTracker.forget(conditionId)
    }
}
