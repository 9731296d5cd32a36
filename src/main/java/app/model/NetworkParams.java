/*
 * Reads NetworkType from the inherited funcArgs as a raw string, empty when the key is missing and
 * null without funcArgs.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkParams extends RuleNode {
    public String networkType;

    public NetworkParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            networkType = funcArgs.optString("NetworkType");
        }
    }
}
