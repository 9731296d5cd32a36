/*
 * Compares the current local time, cut to hours and minutes, with an HH:mm input for TimeFrom or
 * TimeUntil rules.
 */
package conditions

import app.conditions.ConditionNode
import app.model.TimeParams
import app.synotor.conditions.RuleNode
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TimeConditionEvaluator(
    conditionRule: RuleNode
) : ConditionNode(conditionRule) {
    override fun evaluate(): Boolean {
        val input: TimeParams = this.condition as TimeParams

        val timeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        // The round trip drops seconds and the date, so both sides fall on the same day.
        val nowTime = timeFormat.parse(timeFormat.format(Date()))
        if (nowTime == null)
            return false

        // Parsing with ParsePosition returns null rather than throwing, so bad input gives false.
        input.timeInput?.let { data ->
            val dataTime = timeFormat.parse(data, ParsePosition(0)) ?: return false

            // Both checks are strict, so at exactly the input minute each returns false.
            return when (input.funcName) {
                "TimeFrom" -> nowTime.after(dataTime)
                "TimeUntil" -> nowTime.before(dataTime)
                else -> false
            }
        }

        return false
    }
}
