/*
 * Reads UserIDVarInput from the inherited funcArgs; a missing key yields an empty string, and a
 * null funcArgs leaves it null.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserIdParams extends RuleNode {
    public String userIdVar;

    public UserIdParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            userIdVar = funcArgs.optString("UserIDVarInput");
        }
    }
}
