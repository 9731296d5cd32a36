/*
 * Reads SessionTimeVarInput from the inherited funcArgs; a missing key gives an empty string, and
 * a null funcArgs leaves it null.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionTimeParams extends RuleNode {
    public String sessionTimeVar;

    public SessionTimeParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            sessionTimeVar = funcArgs.optString("SessionTimeVarInput");
        }
    }
}
