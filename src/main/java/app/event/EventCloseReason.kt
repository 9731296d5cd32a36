/*
 * Pairs each close reason with its wire string; because toString is overridden, string templates
 * and concatenation also give that string.
 */
package app.event

/**
 * Why an item was closed; written as the event's "reason" through toString.
 */
enum class EventCloseReason(private val value: String) {
    WMEventCloseReasonRemindMeLater("remindMeLater"),
    WMEventCloseReasonClickedXBttn("clickedXBttn"),
    WMEventCloseReasonClickedClose("clickedClose");

    override fun toString(): String = value
}
