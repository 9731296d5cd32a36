/*
 * Trigger that reads three keyboard-event flags from the inherited settings object, each
 * defaulting to true.
 */
package app.condition;

import app.flow.Trigger;

import org.json.JSONObject;

public final class KeyboardEventCondition extends Trigger {
    public final boolean keyboardClosed;
    public final boolean focusLost;
    public final boolean keyboardEnterTapped;

    public KeyboardEventCondition(JSONObject json) {
        super(json);
        JSONObject closedSettings = this.settings;
        // A null settings object and a missing key both give true, so each flag is on unless
        // settings sets it to false.
        this.keyboardClosed = closedSettings != null ? closedSettings.optBoolean("keyboard_closed", true) : true;
        JSONObject focusSettings = this.settings;
        this.focusLost = focusSettings != null ? focusSettings.optBoolean("focus_lost", true) : true;
        JSONObject enterSettings = this.settings;
        this.keyboardEnterTapped = enterSettings != null ? enterSettings.optBoolean("keyboard_enter_tapped", true) : true;
    }
}
