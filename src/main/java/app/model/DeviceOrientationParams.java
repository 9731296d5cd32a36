/*
 * Reads DeviceOrientationInput from the inherited funcArgs; an empty or whitespace-only value, a
 * missing key, or a null funcArgs all leave deviceOrientationInput null.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceOrientationParams extends RuleNode {
    public String deviceOrientationInput;

    public DeviceOrientationParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            String input = funcArgs.optString("DeviceOrientationInput");
            deviceOrientationInput = !StringsKt.isBlank(input) ? input : null;
        }
    }
}
