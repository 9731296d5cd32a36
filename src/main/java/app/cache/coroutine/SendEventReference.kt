package app.cache.coroutine

import app.report.EventPayloadBuilder

// Bound reference to EventDispatcher2.sendEvent.
class SendEventReference(private val receiver: app.cache.coroutine.EventDispatcher2) : kotlin.jvm.functions.Function1<app.report.EventPayloadBuilder, kotlin.Unit> {

    // Delegates call to receiver.sendEvent(event)
    override fun invoke(event: EventPayloadBuilder): Unit {
        // Any exception thrown by sendEvent propagates to the caller unchanged.
        receiver.sendEvent(event)
    }
}
