/*
 * Enumerates the kinds of object an event can concern, from walk-throughs and steps to surveys and
 * questions; EventType is an alias for the same enum.
 */
package app.event

/**
 * Kind of object an event is about. ActionEventPayload.toJson maps the ordinal to the wire name,
 * so the order of the constants must stay as it is.
 */
enum class AppTypeSurvey {
    /**
     * This is ordinal 0 and WMEventAppTypeQuestion is 22, so inserting a constant shifts every
     * later wire name.
     */
    WMEventAppTypeNone,
    WMEventAppTypeWt,
    WMEventAppTypeResource,
    WMEventAppTypeStep,
    WMEventAppTypeWidgetSearch,
    WMEventAppTypeBizFlow,
    WMEventAppTypeShuttle,
    WMEventAppTypeBizFlowStep,
    WMEventAppTypeSynotor,
    WMEventAppTypeShoutout,
    WMEventAppTypePlayer,
    WMEventAppTypeSmartTip,
    WMEventAppTypeSmartTipSet,
    WMEventAppTypeSmartTipUiComponent,
    WMEventAppTypeLauncher,
    WMEventAppTypeMenu,
    WMEventAppTypeTask,
    WMEventAppTypeDesktopApp,
    WMEventAppTypeSwUpdate,
    WMEventAppTypeUiAction,
    WMEventTypeEngagedElement,
    WMEventAppTypeSurvey,
    WMEventAppTypeQuestion
}

typealias EventType = AppTypeSurvey
