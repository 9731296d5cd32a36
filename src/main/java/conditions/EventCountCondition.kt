/*
 * Compares how often an event was reached in a session scope against a threshold. The target event
 * id and count must parse as integers, and anything missing or non-numeric makes the condition
 * false. The count comes from EventDispatcher for the current sessionId.
 */
package conditions

import android.os.Looper
import app.cache.SessionInfo
import app.conditions.ConditionNode
import app.interaction.EventDispatcher
import app.model.EventCountParams
import app.synotor.conditions.RuleNode
import com.synotor.common.di.WMKoinComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.koin.core.component.inject

class EventCountCondition(node: RuleNode) : ConditionNode(node), WMKoinComponent {

    val eventCounter: Lazy<EventDispatcher> = inject()
    val config: Lazy<SessionInfo> = inject()

    override fun evaluate(): Boolean {
        val params = condition as? EventCountParams ?: return false
        val eventId = params.targetEventId?.toIntOrNull() ?: return false
        val threshold = params.count?.toIntOrNull() ?: return false

        val counter = eventCounter.value
        val cfg = config.value
        val scope = params.sessionScope

        // On the main thread the query runs on the IO dispatcher, but runBlocking still holds the
        // main thread until it returns.
        val onMainThread = Looper.myLooper() == Looper.getMainLooper()
        val eventCount = if (onMainThread) {
            runBlocking(Dispatchers.IO) {
                counter.getEventCount(eventId, cfg.sessionId, scope)
            }
        } else {
            counter.getEventCount(eventId, cfg.sessionId, scope)
        }
        // Both comparisons are strict: with count 5 and threshold 5, MoreThan and LessThan are
        // both false.
        return when (params.funcName) {
            "EventWasReachedMoreThan" -> eventCount > threshold
            "EventWasReachedLessThan" -> eventCount < threshold
            else -> false
        }
    }
}
