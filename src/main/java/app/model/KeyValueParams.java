/*
 * Reads a DataKey and DataValue pair from the inherited funcArgs; a missing key yields an empty
 * string, and a null funcArgs leaves both null.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyValueParams extends RuleNode {
    public String dataKey;
    public String dataValue;

    public KeyValueParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            dataKey = funcArgs.optString("DataKey");
            dataValue = funcArgs.optString("DataValue");
        }
    }
}
