/*
 * Reads a window variable's name and input from WindowVarName and WindowVarInput in the inherited
 * funcArgs; missing keys give empty strings, and a null funcArgs leaves both null.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import org.json.JSONException;
import org.json.JSONObject;

public final class WindowVarParams extends RuleNode {
    public String windowVarInput;
    public String windowVarName;

    public WindowVarParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            windowVarName = funcArgs.optString("WindowVarName");
            windowVarInput = funcArgs.optString("WindowVarInput");
        }
    }
}
