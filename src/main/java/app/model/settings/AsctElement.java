/*
 * Experience subtype that also reads Settings.TrackedEventMode and a Settings.ASCT condition tree;
 * toJson writes both back under a new Settings object. A malformed ASCT tree is logged with the
 * element's experienceId and leaves asctCondition null instead of failing construction. getKind
 * always returns 32.
 */
package app.model.settings;

import app.logging.SdkLogger;
import app.model3.Experience;
import app.synotor.conditions.ConditionsTree;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import synotor.core.ErrorFormatter;

public final class AsctElement extends Experience {
    public final int nodeLimit;

    @Nullable
    public String trackedEventMode;
    @Nullable
    public ConditionsTree asctCondition;

    public AsctElement(JSONObject json) throws JSONException {
        super(json);

        json.getClass();
        nodeLimit = 32;

        JSONObject settings = json.optJSONObject("Settings");
        if (settings != null) {
            // optString gives an empty string when the key is missing, so this field is null only
            // when Settings itself is absent.
            trackedEventMode = settings.optString("TrackedEventMode");

            JSONObject conditionJson = settings.optJSONObject("ASCT");
            if (conditionJson != null) {
                try {
                    asctCondition = new ConditionsTree(conditionJson);
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Error parsing ASCT condition tree for element ");
                    sb.append(experienceId);
                    sb.append(": ");
                    SdkLogger.error(ErrorFormatter.formatMessage(e, sb));
                }
            }
        }
    }

    @Override
    public final int getKind() {
        return nodeLimit;
    }

    @Override
    public final JSONObject toJson() {
        try {
            // The put below replaces any Settings key already present in the parent's output.
            JSONObject json = super.toJson();
            JSONObject settings = new JSONObject();

            String modeVal = trackedEventMode;
            if (modeVal != null) {
                settings.put("TrackedEventMode", modeVal);
            }

            ConditionsTree tree = asctCondition;
            if (tree != null) {
                JSONObject treeJson = tree.root.toJson();
                // The tree's nodeType is added into the root node's own JSON object rather than a
                // wrapper around it.
                treeJson.put("nodeType", tree.nodeType);

                settings.put("ASCT", treeJson);
            }

            // Settings is written only when at least one field was added; any non-null
            // trackedEventMode, even an empty one, counts.
            if (settings.length() > 0) {
                json.put("Settings", settings);
            }

            return json;
        } catch (JSONException e) {
            // Callers receive the original JSONException unwrapped; the throw keyword is there
            // only because sneakyThrow never returns normally.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
