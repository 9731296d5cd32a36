/*
 * Reads LocationType and LocationInput from the inherited funcArgs, each through the same blank
 * check, so an empty or whitespace-only value becomes null; both stay null when funcArgs is null.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationParams extends RuleNode {
    public String locationInput;
    public String locationType;

    public LocationParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            String input = funcArgs.optString("LocationType");
            locationType = !StringsKt.isBlank(input) ? input : null;
            input = funcArgs.optString("LocationInput");
            locationInput = !StringsKt.isBlank(input) ? input : null;
        }
    }
}
