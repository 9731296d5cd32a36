/*
 * Trigger subtype with no state of its own beyond the superclass.
 */
package app.condition;

import app.flow.Trigger;

import org.json.JSONObject;

public final class SimpleCondition extends Trigger {
    public SimpleCondition(JSONObject json) {
        super(json);
    }
}
