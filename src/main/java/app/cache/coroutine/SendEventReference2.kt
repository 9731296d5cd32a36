/*
 * Adapts FlowController.sendEvent into a function value taking WMEventObject.
 */
package app.cache.coroutine

import app.report.WMEventObject

class SendEventReference2(private val receiver: FlowController) : (WMEventObject) -> Unit {
    override fun invoke(e: WMEventObject) = receiver.sendEvent(e)
}
