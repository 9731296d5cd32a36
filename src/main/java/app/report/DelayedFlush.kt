/*
 * Keeps an activity heartbeat going: every enqueue cancels and restarts flushJob, so this activity
 * event is queued only after twenty seconds with no other event enqueued.
 */
package app.report

import app.event.ActionEventPayload
import app.event.AppTypeSurvey
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object DelayedFlush {
    /**
     * Waits 20 seconds, reports an activity event and schedules itself again.
     */
    internal suspend fun flush() {
        delay(20_000L)
        EventManager.enqueue(
            EventPayloadBuilder(
                AnalyticsEventType.WMEventTypeActivity,
                ActionEventPayload(AppTypeSurvey.WMEventAppTypeNone, null)
            )
        )
        // The current job is cancelled first so that only one timer stays scheduled.
        EventManager.flushJob?.cancel()
        EventManager.flushJob = EventManager.scope.launch {
            flush()
        }
    }
}
