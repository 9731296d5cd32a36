/*
 * Reads the lower-case id argument from the inherited funcArgs, empty when absent and null when
 * funcArgs is null.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import org.json.JSONException;
import org.json.JSONObject;

public final class IdParams extends RuleNode {
    public String argId;

    public IdParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            argId = funcArgs.optString("id");
        }
    }
}
