/*
 * Models a wait-for step whose condition is parsed from ConditionTrees.WaitFor.Root; the raw Links
 * array is also kept. toJson serializes the current waitCondition back under the same path, so a
 * condition assigned after parsing is the one saved. getFirstTargetId returns the first link's
 * target node id.
 */
package app.action2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.synotor.conditions.ConditionNodeFactory;
import app.synotor.conditions.RuleNode;
import app.flow.ActionType;
import app.flow.BaseUiElement;

final public class WaitForAction extends BaseUiElement {
    public final JSONArray links;
    /**
     * Null when any level of the WaitFor path is missing. It is public and non-final, so it can be
     * set after construction.
     */
    public RuleNode waitCondition;



    public WaitForAction(@NonNull JSONObject json) throws JSONException {
        super(json);
        this.links = json.optJSONArray("Links");
        this.locatorType = ActionType.WaitForAction;
        JSONObject condTreesObj = json.optJSONObject("ConditionTrees");
        if (condTreesObj != null) {
            JSONObject waitForObj = condTreesObj.optJSONObject("WaitFor");
            if (waitForObj != null) {
                JSONObject rootNodeObj = waitForObj.optJSONObject("Root");
                if (rootNodeObj != null)
                    this.waitCondition = ConditionNodeFactory.createNode(rootNodeObj);
            }
        }
    }



    @NonNull
    @Override
    public final JSONObject toJson() {
        JSONObject json = super.toJson();
        RuleNode condition = this.waitCondition;
        // When waitCondition is null, the ConditionTrees part is left exactly as the base class
        // produced it.
        if (condition != null) {
            // Reuses a ConditionTrees object already in the base JSON, so its other entries
            // survive and only WaitFor is replaced.
            JSONObject condTreesObj = json.optJSONObject("ConditionTrees");
            if (condTreesObj == null) {
                condTreesObj = new JSONObject();
                try {
                    json.put("ConditionTrees", condTreesObj);
                } catch (JSONException error) {
                    throw sneakyThrow(error);
                }
            }
            try {
                condTreesObj.put("WaitFor", new JSONObject().put("Root", condition.toJson()));
            } catch (JSONException error) {
                throw sneakyThrow(error);
            }
        }
        try {
            json.put("Links", this.links);
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
        return json;
    }



    @Override
    @Nullable
    public final Integer getFirstTargetId() {
        return getFlowNodeId(this);
    }



    @Nullable public static Integer getFlowNodeId(@NonNull WaitForAction waitForAction) {
        JSONArray links = waitForAction.links;
        if ((links == null) || (links.length() == 0))
            return null;
        JSONObject target = links.optJSONObject(0);
        if (target == null)
            return null;
        // Same rule as SetDataAction: a stored -1 is returned as is, and a missing or non-object
        // first link gives null.
        return target.has("TargetFlowNodeId") ? target.optInt("TargetFlowNodeId") : null;
    }



    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
