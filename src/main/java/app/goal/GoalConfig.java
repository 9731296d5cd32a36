/*
 * Reads a goal definition from JSON. Missing numeric fields default to 0 and the main-goal flag to
 * false, and the name is converted from HTML to plain text. A ConditionsTree is built only when a
 * Settings object holds a Conditions object.
 */
package app.goal;

import app.util2.HtmlUtils;
import app.synotor.conditions.ConditionsTree;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoalConfig {
    public final String name;
    /**
     * Starts false; the constructor never sets it.
     */
    public boolean reached;
    /**
     * Stays null when Settings or its Conditions object is missing, so readers must handle null.
     */
    public ConditionsTree conditions;
    public final int goalType;
    public final boolean isMainGoal;
    public final int goalSaveAmount;
    public final int id;
    public final int relatedObjectId;

    public GoalConfig(JSONObject json) throws JSONException {
        this.id = json.optInt("Id");
        String rawName = json.optString("Name");
        this.name = HtmlUtils.fromHtmlToText(rawName);
        this.goalType = json.optInt("GoalType");
        this.goalSaveAmount = json.optInt("GoalSaveAmount");
        this.isMainGoal = json.optBoolean("IsMainGoal");
        this.relatedObjectId = json.optInt("RelatedObjectId");
        JSONObject settings = json.optJSONObject("Settings");
        if (settings != null) {
            JSONObject conditionsJson = settings.optJSONObject("Conditions");
            if (conditionsJson != null) {
                this.conditions = new ConditionsTree(conditionsJson);
            }
        }
    }
}
