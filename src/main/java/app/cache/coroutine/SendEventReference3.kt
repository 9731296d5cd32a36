/*
 * A function object that passes each WMEventObject it receives to flowController.sendEvent,
 * unchanged.
 */
package app.cache.coroutine

import app.report.WMEventObject

internal class SendEventReference3(
    private val flowController: FlowController
) : (WMEventObject) -> Unit {
    override fun invoke(event: WMEventObject) {
        flowController.sendEvent(event)
    }
}
