/*
 * Trigger that reads a swipe direction and a sensitivity from the inherited settings object.
 */
package app.condition;

import app.flow.Trigger;

import org.json.JSONObject;

public final class SwipeCondition extends Trigger {
    public final SwipeDirection direction;
    public final int sensitivity;

    public SwipeCondition(JSONObject json) {
        super(json);
        String directionName;
        JSONObject directionSettings = this.settings;
        // With no settings the name becomes the empty string, which the parser maps to ANY.
        if (directionSettings == null || (directionName = directionSettings.optString("swipe_direction")) == null) {
            directionName = "";
        }
        this.direction = SwipeDirectionParser.parseDirection(directionName);
        JSONObject sensitivitySettings = this.settings;
        // A null settings object gives 0, and optInt also gives 0 when the key is missing.
        this.sensitivity = sensitivitySettings != null ? sensitivitySettings.optInt("swipe_sensitivity") : 0;
    }
}
