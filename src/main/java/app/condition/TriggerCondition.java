/*
 * Trigger subtype with no state of its own beyond the superclass.
 */
package app.condition;

import app.flow.Trigger;

import org.json.JSONObject;

public final class TriggerCondition extends Trigger {
    public TriggerCondition(JSONObject json) {
        super(json);
    }
}
