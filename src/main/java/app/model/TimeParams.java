/*
 * Reads TimeInput from the inherited funcArgs, empty if the key is missing and null when funcArgs
 * is null.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimeParams extends RuleNode {
    public String timeInput;

    public TimeParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            timeInput = funcArgs.optString("TimeInput");
        }
    }
}
