/*
 * Pairs a queued event with its remaining retry count; equality and hashing use both, so the same
 * event with different retries left compares unequal.
 */
package app.report

internal class PendingEvent(@JvmField val event: EventPayloadBuilder) {
    var retriesLeft: Int = 3

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingEvent) return false
        if (event != other.event) return false
        if (retriesLeft != other.retriesLeft) return false
        return true
    }

    override fun hashCode(): Int {
        return event.hashCode() * 31 + retriesLeft.hashCode()
    }

    override fun toString(): String = "WMPendingEvent(event=$event, retriesLeft=$retriesLeft)"
}
