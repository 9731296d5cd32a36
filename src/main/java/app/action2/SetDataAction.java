/*
 * Parses a set-data action. The key, value and duration come from the actionArgs object in the
 * base class's settings, and the raw Links array is kept for serialization and for finding the
 * next flow node. When actionArgs is missing, all three fields stay null.
 */
package app.action2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;

import app.flow.ActionType;
import app.flow.BaseUiElement;

//
// Set-data action: holds a key, a value and an optional duration.
//
public final class SetDataAction extends BaseUiElement {
    public final JSONArray links;
    public String key;
    public String value;
    public Double duration;



    public SetDataAction(@NonNull JSONObject json) throws JSONException {
        super(json);
        this.links = json.optJSONArray("Links");
        this.locatorType = ActionType.SetDataAction;
        JSONObject args = this.settingsJson.optJSONObject("actionArgs");
        if (args != null) {
            args.optString("dataType"); // Ignored.
            this.key = args.optString("key");
            this.value = args.optString("value");
            // Duration arrives as a string: "1.5" becomes 1.5, while "-2" or "abc" end up null
            // after the checks below.
            String str = args.optString("duration");
            Double resultValue = StringsKt.toDoubleOrNull(str);

            // Only finite, non-negative durations are kept.
            if (resultValue != null) {
                // NaN and the infinities are rejected first. NaN would also slip past the < 0
                // test, because any comparison with NaN is false.
                if (!Double.isFinite(resultValue.doubleValue())) {
                    resultValue = null;

                }
            }
            if (resultValue != null) {
                if (resultValue.doubleValue() < 0) {
                    resultValue = null;
                }
            }
            this.duration = resultValue;
        }
    }


    @NonNull
    @Override
    public final JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("Links", this.links);
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
        return json;
    }



    @Nullable
    public static Integer getFlowNodeId(@NonNull SetDataAction setDataAction) {
        JSONArray links = setDataAction.links;
        if ((links == null) || (links.length() == 0))
            return null;
        JSONObject target = links.optJSONObject(0);
        if (target == null)
            return null;
        // The has check means a stored -1 is returned as is, unlike in AutoStepAction, which
        // treats -1 as missing. optJSONObject makes a non-object first entry return null instead
        // of throwing.
        return target.has("TargetFlowNodeId") ? target.optInt("TargetFlowNodeId") : null;
    }



    @Override
    @Nullable
    public final Integer getFirstTargetId() {
        return getFlowNodeId(this);
    }



    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
