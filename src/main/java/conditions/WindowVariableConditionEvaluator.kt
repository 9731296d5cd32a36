/*
 * Evaluates a rule against a named window variable read from the injected EventDispatcher's map.
 * The function name selects an existence, equality, regex or numeric check. For each kind of
 * check, the positive form passes a predicate and the expected value to AnyListParser.anyMatch,
 * and the negated form passes them to noneMatch.
 */
package conditions

import app.conditions.AnyListParser
import app.conditions.ConditionNode
import app.interaction.EventDispatcher
import app.model.WindowVarParams
import app.synotor.conditions.RuleNode
import com.synotor.common.di.WMKoinComponent
import org.koin.core.component.inject

class WindowVariableConditionEvaluator(
    conditionRule: RuleNode
) : ConditionNode(conditionRule), WMKoinComponent {
    /**
     * Injected lazily through Koin on first access.
     */
    private val variableStore by inject<EventDispatcher>()

    override fun evaluate(): Boolean {
        // A wrong parameter type or missing name returns false for every function,
        // WindowVarNotExists included.
        val condition = condition as? WindowVarParams ?: return false
        val variableName = condition.windowVarName ?: return false
        val expectedValue = condition.windowVarInput
        val windowVariables = variableStore.windowVariables
        // Locks the map object itself only for the lookup.
        val actualValue = synchronized(windowVariables) {
            windowVariables[variableName]
        }

        return when (condition.funcName) {
            "WindowVarExists" -> actualValue != null
            "WindowVarNotExists" -> actualValue == null
            // Both values absent counts as equal
            "WindowVarEquals" -> (expectedValue == null && actualValue == null) ||
                AnyListParser.anyMatch({ it == actualValue }, expectedValue)
            // No expected value while the variable is present counts as not equal
            "WindowVarNotEquals" -> (expectedValue == null && actualValue != null) ||
                AnyListParser.noneMatch({ it == actualValue }, expectedValue)
            "WindowVarLike" -> if (actualValue != null) {
                AnyListParser.anyMatch({ matchesRegex(it, actualValue) }, expectedValue)
            } else {
                // A missing variable makes both WindowVarLike and WindowVarNotLike false.
                false
            }
            "WindowVarNotLike" -> if (actualValue != null) {
                AnyListParser.noneMatch({ matchesRegex(it, actualValue) }, expectedValue)
            } else {
                false
            }
            "WindowVarSmaller" -> compareNumeric(actualValue, expectedValue) { actualNumber, expectedNumber ->
                actualNumber < expectedNumber
            }
            "WindowVarBigger" -> compareNumeric(actualValue, expectedValue) { actualNumber, expectedNumber ->
                actualNumber > expectedNumber
            }
            else -> false
        }
    }

    /**
     * Returns true when any expected entry that parses as a Double satisfies the comparison; for
     * example, actual "5" with entries "3" and "abc" under WindowVarBigger is true through 5 > 3.
     */
    private fun compareNumeric(
        actualValue: String?,
        expectedValue: String?,
        comparison: (Double, Double) -> Boolean
    ): Boolean {
        // An absent or non-numeric actual value makes both WindowVarSmaller and WindowVarBigger
        // false.
        val actualNumber = actualValue?.toDoubleOrNull() ?: return false
        return AnyListParser.anyMatch({ expectedNumber ->
            expectedNumber.toDoubleOrNull()?.let { numericExpectedValue ->
                comparison(actualNumber, numericExpectedValue)
            } ?: false
        }, expectedValue)
    }
}
