/*
 * Builds a condition from its JSON data by reading the integer Id, which is 0 when absent, and
 * parsing a ConditionsTree object only when one is present, so conditionsTree otherwise stays
 * null.
 */
package app.synotor.conditions;

import org.json.JSONException;
import org.json.JSONObject;

public final class Condition {
    public ConditionsTree conditionsTree;
    public final int conditionId;

    public Condition(JSONObject conditionData) throws JSONException {
        conditionId = conditionData.optInt("Id");
        final String name = conditionData.optString("Name");

        final JSONObject tree = conditionData.optJSONObject("ConditionsTree");
        if (tree != null) {
            conditionsTree = new ConditionsTree(tree);
        }
    }
}
