package app.cache.coroutine

import app.report.EventPayloadBuilder

/**
 * Each event goes to flowController.sendPlayEvent (stamped with the walk-through session id).
 */
class SendEventReferenceCopy(
    private val flowController: FlowController
) : (EventPayloadBuilder) -> Unit {
    override fun invoke(event: EventPayloadBuilder) {
        flowController.sendPlayEvent(event)
    }
}
