package app.cache.coroutine

import app.report.WMEventObject

/**
 * Same forwarding as SendEventReference3: each event goes to flowController.sendEvent.
 */
internal class SendEventReferenceCopy(
    private val flowController: FlowController
) : (WMEventObject) -> Unit {
    override fun invoke(event: WMEventObject) {
        flowController.sendEvent(event)
    }
}
