/*
 * Reads one deployable's JSON: Id, Name, the optional
 * Settings.Condition.funcArgs.conditionBlockId, and the DeployableID of each LinkedDeployables
 * entry. Every field is set once in the constructor.
 */
package app.model.deployable;

import java.util.ArrayList;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeployableInfo {
    public final int elementId;
    public final String name;
    public final Integer conditionBlockId;
    public final ArrayList linkedDeployableIds;

    public DeployableInfo(JSONObject json) {

        json.getClass();

        // A missing Id yields 0 and a missing Name an empty string, following org.json's opt
        // defaults.
        elementId =  json.optInt("Id");
        name = json.optString("Name");

        JSONObject settings = json.optJSONObject("Settings");
        if (settings == null) {
            conditionBlockId = null;
        } else {

            JSONObject condition = settings.optJSONObject("Condition");

            if (condition == null) {
                conditionBlockId = null;
            } else {

                JSONObject funcArgs = condition
                        .optJSONObject("funcArgs");

                if (funcArgs == null) {
                    conditionBlockId = null;
                } else {

                    // The id arrives as a string: "12" gives 12, while a non-numeric or missing
                    // value gives null.
                    String raw = funcArgs.optString("conditionBlockId");

                    if (raw == null) {
                        conditionBlockId = null;
                    } else {
                        conditionBlockId = StringsKt.toIntOrNull(raw);
                    }
                }
            }
        }

        ArrayList result = new ArrayList();

        JSONArray linked = json.optJSONArray("LinkedDeployables");

        // Without the array the list is empty, never null.
        if (linked == null) {
            linkedDeployableIds = result;
            return;
        }

        int length = linked.length();

        for (int i = 0; i < length; i++) {

            JSONObject item = linked.optJSONObject(i);

            // Entries that are not objects are skipped, and an object lacking DeployableID adds 0;
            // [{"DeployableID":5}, 7, {}] gives [5, 0].
            if (item == null) continue;

            result.add(
                    item.optInt("DeployableID")
            );
        }

        linkedDeployableIds = result;
    }
}
