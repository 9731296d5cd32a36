/*
 * Builds an auto-step flow action from its JSON. It adds to what FindElementAction parses: it
 * keeps the raw Links array, builds a start-point condition tree, and may replace the element
 * description with one from the action's own settings. The parent constructor runs first, so the
 * locator type and element model set here overwrite the parent's values. toJson writes Links back,
 * and getFirstTargetId reads the first link's target node id.
 */
package app.action2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.synotor.conditions.ConditionNodeFactory;
import app.synotor.conditions.RuleNode;
import app.elementdesc.ElementDescription;
import app.flow.ActionType;

//
// AutoStep model.
//
public final class AutoStepAction extends FindElementAction {
    /**
     * Kept as the raw array so toJson can write the same object back and getFlowNodeId can read
     * its first entry.
     */
    public final JSONArray links;
    public final RuleNode conditionRoot;
    public final boolean ready;



    public AutoStepAction(@NonNull JSONObject json) throws JSONException {
        super(json);
        this.links = json.optJSONArray("Links");


        // Condition tree.

        JSONObject conditionTrees = json.optJSONObject("ConditionTrees");
        RuleNode rootRule = null;
        if (conditionTrees != null) {
            JSONObject startPoint = conditionTrees.optJSONObject("StartPoint");
            if (startPoint != null) {
                JSONObject rootNode = startPoint.optJSONObject("Root");
                if (rootNode != null)
                    rootRule = ConditionNodeFactory.createNode(rootNode);
            }
        }
        // Stays null unless the whole ConditionTrees.StartPoint.Root path is present; any missing
        // level just leaves it null.
        this.conditionRoot = rootRule;

        // Set unconditionally, so isStartable returns true for every constructed instance, unlike
        // the parent, which returns false.
        this.ready = true;

        // Prepare locator data.
        this.locatorType = ActionType.AutoStep;
        JSONObject actionArgs = this.settingsJson.optJSONObject("actionArgs");
        JSONObject idSettings = (actionArgs != null) ? actionArgs.optJSONObject("IdentifySettings") : null;
        JSONObject flags = (idSettings != null) ? idSettings.optJSONObject("fe_flags") : null;

        JSONObject elementDesc = null;
        JSONObject args = this.settingsJson.optJSONObject("actionArgs");
        if (args != null) {
            JSONObject idArgs = args.optJSONObject("IdentifySettings");
            if (idArgs != null)
                elementDesc = idArgs.optJSONObject("ElementDescription");
        }
        // Replaces the parent's element model only when the settings hold a description; otherwise
        // the model built from the first UI element stays. This path does not copy autoFocus into
        // the new model as the parent does.
        if (elementDesc != null)
            this.elementModel = new ElementDescription(elementDesc, flags);

        if (args != null) {
            args.optString("onElementAction");
        }
    }



    @NonNull
    @Override
    public final JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // org.json removes the key when the value is null, so an action parsed without Links
            // serializes without it.
            json.put("Links", this.links);
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
        return json;
    }



    @Nullable
    public static Integer getFlowNodeId(@NonNull AutoStepAction autoStep) {
        try {
            JSONArray links = autoStep.links;
            if ((links != null) && (links.length() > 0)) {
                // -1 marks a missing key, so a stored -1 is also reported as no target. For
                // example, [{"TargetFlowNodeId":7}] gives 7 and [{}] gives null. getJSONObject
                // throws if the first entry is not an object.
                final int configuredTargetId = links.getJSONObject(0).optInt("TargetFlowNodeId", -1); // Default to -1 if it's missing.
                return (configuredTargetId != -1) ? configuredTargetId : null;
            }
            return null;
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
    }



    @Override
    public final boolean isStartable() {
        return this.ready;
    }



    @Nullable
    @Override
    public final RuleNode getConditionTree() {
        return this.conditionRoot;
    }



    @Nullable
    @Override
    public final Integer getFirstTargetId() {
        return getFlowNodeId(this);
    }



    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the checked JSONException
        // escapes undeclared; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
