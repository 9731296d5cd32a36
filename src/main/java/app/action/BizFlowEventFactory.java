/*
 * Builds a play analytics event for one business-flow step by filling an action payload from the
 * step, its owning flow, a step status and a caller-supplied string, then wrapping it in an event
 * builder.
 */
package app.action;

import java.util.HashMap;

import app.event.ActionEventPayload;
import app.event.AppTypeSurvey;
import app.event.WtStepStatus;
import app.flow.ActionType;
import app.flow.BaseUiElement;
import app.flow.FlowElement;
import app.flow.FlowGraph;
import app.flow.UiElement;
import app.report.AnalyticsEventType;
import app.report.EventPayloadBuilder;

public final class BizFlowEventFactory {
    public static EventPayloadBuilder create(FlowElement flowElement, BaseUiElement baseUiElement, WtStepStatus wtStepStatus, String string) {
        ActionEventPayload actionEventPayload = new ActionEventPayload(AppTypeSurvey.WMEventAppTypeBizFlowStep, baseUiElement);
        actionEventPayload.appObjectId = (long) baseUiElement.experienceId;
        // The target id is set only for a FindElement step that has at least one UI element and
        // whose status is shown or performed. It then uses the first element's id, so other steps
        // leave objectId unset.
        if (baseUiElement.locatorType == ActionType.FindElement && !baseUiElement.uiElements.isEmpty() && (wtStepStatus == WtStepStatus.WMEventWtStepStatusShown || wtStepStatus == WtStepStatus.WMEventWtStepStatusPerformed)) {
            actionEventPayload.objectId = String.valueOf(((UiElement) baseUiElement.uiElements.get(0)).id);
        }
        actionEventPayload.ownerName = flowElement.name;
        actionEventPayload.ownerId = (long) flowElement.experienceId;
        actionEventPayload.ownerType = "bizFlow";
        actionEventPayload.status = wtStepStatus;
        FlowGraph flowGraph = flowElement.flow;
        // The total is the flow graph's node count, or null when the flow or its node map is
        // missing.
        HashMap hashMap = flowGraph != null ? flowGraph.nodesById : null;
        actionEventPayload.total = hashMap != null ? hashMap.size() : null;
        actionEventPayload.stringValue = string;
        return new EventPayloadBuilder(AnalyticsEventType.WMEventTypePlay, actionEventPayload);
    }
}
