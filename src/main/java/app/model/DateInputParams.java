/*
 * Reads the DateInput argument from the inherited funcArgs; a missing key gives an empty string,
 * and a null funcArgs leaves dateInput null.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import org.json.JSONException;
import org.json.JSONObject;

public final class DateInputParams extends RuleNode {
    public String dateInput;

    public DateInputParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            dateInput = funcArgs.optString("DateInput");
        }
    }
}
