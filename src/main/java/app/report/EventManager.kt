/*
 * Events flow from enqueue into the queue, then through sendNext, sendEvent and onSendResult,
 * which calls sendNext again; this chain keeps one send in flight at a time. The sending flag and
 * the queue share the queue lock. The head is removed only after success, after a synchronous
 * throw, or when its retries run out, so events go out in order. Each enqueue also restarts the
 * DelayedFlush timer.
 */
package app.report

import analytics.AnalyticsNotifier
import app.logging.AppLogger
import app.net.HttpHelper
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Manages the queue of pending events and sends them with retries.
 */
internal object EventManager {
    val queue: ArrayDeque<PendingEvent> = ArrayDeque()
    /**
     * True while the head event is in flight; it is read and written only inside
     * synchronized(queue).
     */
    var sending: Boolean = false
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    var flushJob: Job? = null
    /**
     * While this is null, every send reports failure at once, so each event uses up its retries
     * and is then discarded.
     */
    var eventUrl: String? = null

    @JvmField
    @Volatile
    var ready: Boolean = false

    @JvmField
    var enabled: Boolean = true

    fun enqueue(event: EventPayloadBuilder) {
        try {
            if (!enabled || !ready) return
            synchronized(queue) {
                // Once 1000 events are waiting, new events are dropped without notice.
                if (queue.size < 1000) {
                    queue.add(PendingEvent(event))
                }
            }
            sendNext()
            flushJob?.cancel()
            flushJob = scope.launch { DelayedFlush.flush() }
        } catch (e: Exception) {
            AppLogger.error("WMEventManager", "Failed to send event: ${e.message}")
        }
    }

    fun sendNext() {
        val event: PendingEvent?
        synchronized(queue) {
            if (sending || queue.isEmpty()) return
            sending = true
            event = queue.first()
        }
        val pending = event ?: return
        try {
            sendEvent(pending.event) { success ->
                onSendResult(pending, success)
            }
        } catch (e: Exception) {
            AppLogger.error("WMEventManager", "Failed to send event request synchronously: ${e.message}")
            // A synchronous throw drops the head without using its retries, then the next event is
            // tried.
            synchronized(queue) {
                queue.removeFirstOrNull()
                sending = false
            }
            sendNext()
        }
    }

    private fun onSendResult(pending: PendingEvent, success: Boolean) {
        synchronized(queue) {
            if (success) {
                AnalyticsNotifier.dispatch(pending.event)
                queue.removeFirstOrNull()
            } else {
                // With retriesLeft starting at 3, a failing head is tried four times (counting 2,
                // 1, 0, then -1) before it is removed.
                pending.retriesLeft--
                if (pending.retriesLeft < 0) {
                    queue.removeFirstOrNull()
                }
            }
            sending = false
        }
        sendNext()
    }

    fun sendEvent(event: EventPayloadBuilder, onResult: (Boolean) -> Unit) {
        val url = eventUrl
        if (url != null) {
            HttpHelper.postJson(
                url = url,
                json = event.toJson(),
                headers = emptyMap()
            ) { _, success ->
                onResult(success)
            }
        } else {
            onResult(false)
        }
    }
}
