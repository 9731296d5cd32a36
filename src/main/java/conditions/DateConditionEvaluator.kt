/*
 * Decides whether today's date satisfies the rule in the condition's DateInputParams. The function
 * name picks either a calendar-field check (weekday, month or year) against the input string, or a
 * parse of the input as MM/dd/yyyy compared with today.
 */
package conditions

import app.conditions.ConditionNode
import app.model.DateInputParams
import app.synotor.conditions.RuleNode
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateConditionEvaluator(
    conditionRule: RuleNode
) : ConditionNode(conditionRule) {
    override fun evaluate(): Boolean {
        val input: DateInputParams = this.condition as DateInputParams

        val dateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)
        // Formatting and reparsing drops the time of day, so nowDate is local midnight and equals
        // an input for the same day.
        val nowDate = dateFormat.parse(dateFormat.format(Date()))
        if (nowDate == null)
            return false

        input.dateInput?.let { data ->
            when (input.funcName) {
                "DateIsDay" -> return Calendar.getInstance().get(Calendar.DAY_OF_WEEK).let { today ->
                    (today - 1).toString() == data
                }

                "DateIsMonth" -> return Calendar.getInstance().get(Calendar.MONTH).toString() == data
                "DateIsYear" -> return Calendar.getInstance().get(Calendar.YEAR).toString() == data
                "DateEquals", "DateNotEquals", "DateFrom", "DateUntil" -> { } // continue with date-based checks
                else -> return false
            }

            val dataDate = (try { dateFormat.parse(data) } catch (e: ParseException) { null }) ?: return false

            // From and Until are inclusive, so a date equal to today passes both.
            return when (input.funcName) {
                "DateEquals" -> nowDate == dataDate
                "DateNotEquals" -> nowDate != dataDate
                "DateFrom" -> !nowDate.before(dataDate)
                "DateUntil" -> !nowDate.after(dataDate)
                else -> false
            }
        }

        return false
    }
}
