/*
 * Builds a trigger from JSON, keeping the raw ConditionTrees object as is and, when the nested
 * CustomTrigger.Root object exists, turning that root into a rule node through the node factory.
 * toJson writes the stored trees back onto the superclass's JSON.
 */
package app.condition;

import app.flow.Trigger;
import app.synotor.conditions.ConditionNodeFactory;
import app.synotor.conditions.RuleNode;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomTriggerCondition extends Trigger {
    public final JSONObject conditionTrees;
    public RuleNode customTriggerRoot;

    public CustomTriggerCondition(JSONObject json) throws JSONException {
        super(json);
        JSONObject trees = json.optJSONObject("ConditionTrees");
        this.conditionTrees = trees;
        // Each missing level (ConditionTrees, CustomTrigger or Root) ends construction early and
        // leaves customTriggerRoot null. conditionTrees is assigned before these checks.
        if (trees == null) {
            return;
        }
        JSONObject customTrigger = trees.optJSONObject("CustomTrigger");
        if (customTrigger == null) {
            return;
        }
        JSONObject root = customTrigger.optJSONObject("Root");
        if (root == null) {
            return;
        }
        this.customTriggerRoot = ConditionNodeFactory.createNode(root);
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Only the raw trees go back out; customTriggerRoot is not serialized, so changes made to
        // it never reach the JSON.
        JSONObject trees = this.conditionTrees;
        if (trees != null) {
            json.put("ConditionTrees", trees);
        }
        return json;
    }
}
