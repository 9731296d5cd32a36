package app.action2;

import java.util.HashMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.synotor.conditions.ConditionNodeFactory;
import app.synotor.conditions.RuleNode;
import app.flow.ActionType;
import app.flow.BaseUiElement;

/**
 * Represents a Split node. Its links map link names to target FlowNodeIds
 * and may carry condition trees for the branch.
 */
public final class SplitAction extends BaseUiElement {
    public final JSONArray links;  // May contain multiple entries for multiple target FlowNodeIds.
    public RuleNode branchRoot;    // Condition tree of the last link that has one.
    public final HashMap<String, Integer> branchTargets = new HashMap<>(); // Associate the link name with its target FlowNodeId.


    /**
     * Builds branchTargets from each link's Name and TargetFlowNodeId. branchRoot comes from
     * ConditionTrees.Branch.Root of the links. A link entry that is not an object throws
     * JSONException.
     */
    public SplitAction(@NonNull JSONObject json) throws JSONException {
        super(json);
        this.links = json.optJSONArray("Links"); // May be null or have any number of Link elements.
        this.locatorType = ActionType.SplitAction;
        if (this.links != null) {
            int numLinks = this.links.length(); // NOT the number of target FlowNodeIds.
            for (int i = 0; i < numLinks; ++i) {
                JSONObject linkObj = this.links.getJSONObject(i);
                String linkName = linkObj.optString("Name", "");
                // Because -1 marks a missing target, a target stored as -1 is skipped as well.
                int targetId = linkObj.optInt("TargetFlowNodeId", -1); // Default to -1 if it's missing.

                // Links with an empty or missing Name are not mapped. If two links share a name,
                // the later one replaces the earlier.
                if ((linkName.length() > 0) && (targetId != -1))
                    this.branchTargets.put(linkName, targetId); // Remember it.

                // Build the rule tree that controls the flow.
                JSONObject condTreesObj = linkObj.optJSONObject("ConditionTrees");
                if (condTreesObj != null) {
                    JSONObject branchObj = condTreesObj.optJSONObject("Branch");
                    if (branchObj != null) {
                        JSONObject rootNodeObj = branchObj.optJSONObject("Root");
                        if (rootNodeObj != null)
                            this.branchRoot = ConditionNodeFactory.createNode(rootNodeObj);
                    }
                }
            }
        }
    }



    @NonNull
    @Override
    public final JSONObject toJson() {
        // Only Links is added here. branchTargets and branchRoot are rebuilt from it when parsing.
        JSONObject json = super.toJson();

        try {
            json.put("Links", this.links); // Saves all link targets.
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
        return json;
    }



    /**
     * A split can point to several targets, so callers use branchTargets instead.
     */
    @Override
    @Nullable
    public final Integer getFirstTargetId() {
        return null; // No single first link here.
    }



    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
