/*
 * Reads session scope, target event id and count from the inherited funcArgs as strings; each is
 * empty when its key is missing and null when funcArgs is null.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventCountParams extends RuleNode {
    public String count;
    public String sessionScope;
    public String targetEventId;

    public EventCountParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            sessionScope = funcArgs.optString("SessionScope");
            targetEventId = funcArgs.optString("TargetEventId");
            funcArgs.optString("TargetEventName");
            count = funcArgs.optString("Count");
        }
    }
}
