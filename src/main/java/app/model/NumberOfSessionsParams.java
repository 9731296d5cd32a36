/*
 * Reads the NumberOfSessionsVarInput argument from the inherited funcArgs; it is empty when absent
 * and null when funcArgs is null.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import org.json.JSONException;
import org.json.JSONObject;

public final class NumberOfSessionsParams extends RuleNode {
    public String numberOfSessionsVar;

    public NumberOfSessionsParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            numberOfSessionsVar = funcArgs.optString("NumberOfSessionsVarInput");
        }
    }
}
