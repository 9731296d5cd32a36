/*
 * Evaluates one data rule. It reads the value stored under the rule's key from the injected
 * EventDispatcher and tests it according to the rule's function name. Exists and NotExists check
 * whether a value is there, Equals and NotEquals compare it with the expected value, and Like and
 * NotLike match it against a pattern. A condition that is not KeyValueParams always gives false.
 */
package conditions

import app.conditions.ConditionNode
import app.interaction.EventDispatcher
import app.model.KeyValueParams
import app.synotor.conditions.RuleNode
import com.synotor.common.di.WMKoinComponent
import org.koin.core.component.inject

class DataConditionEvaluator(conditionRule: RuleNode) : ConditionNode(conditionRule), WMKoinComponent {
    /**
     * Resolved lazily, on first use, from the SDK's container through WMKoinComponent.
     */
    private val variableStore by inject<EventDispatcher>()

    override fun evaluate(): Boolean {
        // Copying into a local val lets the smart cast to KeyValueParams hold.
        val condition = condition
        if (condition is KeyValueParams) {
            val entityKey = condition.dataKey
            // Without a key nothing is looked up, and the data counts as absent.
            val entityValue = if (entityKey != null) {
            variableStore.getEntry(entityKey)
            } else {
                null
            }

            val actualValue = entityValue?.value
            // When both values are null, Equals gives true and NotEquals gives false.
            val expectedValue = condition.dataValue

            // Unknown function names give false.
            when (condition.funcName) {
                "SynoTorDataExists" -> return actualValue != null
                "SynoTorDataNotExists" -> return actualValue == null
                "SynoTorDataEquals" -> return actualValue == expectedValue
                "SynoTorDataNotEquals" -> return actualValue != expectedValue
                "SynoTorDataLike" -> if (actualValue != null && expectedValue != null) {
                    // The expected value is passed as the first argument and the actual value as
                    // the second.
                    return matchesRegex(expectedValue, actualValue)
                }
                "SynoTorDataNotLike" -> if (actualValue != null && expectedValue != null) {
                    // If either value is null, NotLike falls through to false, just as Like does.
                    return !matchesRegex(expectedValue, actualValue)
                }
            }
        }
        return false
    }
}
