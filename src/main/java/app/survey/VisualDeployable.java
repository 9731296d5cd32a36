/*
 * Reads a visual deployable of fixed kind 2 whose component definition is built from the
 * VisualDesign object. toJson adds that definition back under the same key on top of the
 * Experience JSON, matching TileDeployable in all but the kind.
 */
package app.survey;

import org.json.JSONException;
import org.json.JSONObject;

import app.model3.Experience;
import tracking.ComponentDefinition;

public final class VisualDeployable extends Experience {
    
    public final int type;
    
    public VisualDeployable(JSONObject root) throws JSONException {
        super(root);
        type = 2;
        // The typed payload is nested under [VisualDesign].
        setComponentDefinition(new ComponentDefinition(root.optJSONObject("VisualDesign")));
    }
    
    @Override
    public int getKind() {
        return type;
    }
    
    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            ComponentDefinition definition = getComponentDefinition();
            // Without a definition the parent JSON is returned as is.
            if (definition != null) {
                obj.put("VisualDesign", definition.toJson());
            }
            return obj;
        } catch (JSONException e) {
            // Passes the checked JSONException on without wrapping it.
            throw rethrow(e);
        }
    }
    
    // Rethrows the checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
