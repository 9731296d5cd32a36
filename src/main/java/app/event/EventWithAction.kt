/*
 * The three values of one event flag: not applicable, true and false.
 */
package app.event

/**
 * Three-state flag: NA leaves "oIsWithAction" out of the event.
 */
enum class EventWithAction {
    WMEventWithActionNA,
    WMEventWithActionTrue,
    WMEventWithActionFalse
}
