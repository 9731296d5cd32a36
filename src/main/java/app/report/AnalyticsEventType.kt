/*
 * Defines the event kinds that go into analytics reports, each carrying its lowercase text, plus
 * two more names for the event payload builder.
 */
package app.report

/**
 * Event kind; toString is the event's wire "type".
 */
enum class AnalyticsEventType(private val value: String) {
    WMEventTypeActivity("activity"),
    WMEventTypeClick("click"),
    WMEventTypeClose("close"),
    WMEventTypeEngagedElement("engagedElement"),
    WMEventTypeGoalReach("goalReach"),
    WMEventTypePageChange("pageChange"),
    WMEventTypePlay("play"),
    WMEventTypeSubmitted("submitted");

    override fun toString(): String = value
}

/**
 * Both aliases name the same payload builder type, so the two can be used interchangeably.
 */
typealias AnalyticsEvent = EventPayloadBuilder

typealias WMEventObject = EventPayloadBuilder
