/*
 * Builds a folder deployable from its JSON object. The Experience constructor reads the shared
 * fields, then each LinkedDeployables entry becomes a DeployableLink, kept in array order without
 * sorting. getKind reports the fixed kind 28. toJson extends the parent's JSON with that kind and
 * writes the links back under the same keys they were read from.
 */
package app.survey;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model3.Experience;

public final class FolderDeployable extends Experience {
    
    public final int type;
    public final ArrayList linkedDeployables;
    
    public FolderDeployable(JSONObject root) throws JSONException {
        super(root);
        type = 28;
        // Stays empty when LinkedDeployables is absent or not an array.
        linkedDeployables = new ArrayList();
        JSONObject settings = root.optJSONObject("Settings");
        if (settings != null) {
            settings.optBoolean("isDefaultFolder", false);
        }
        if (settings != null) {
            settings.optString("color", null);
        }
        JSONArray linked = root.optJSONArray("LinkedDeployables");
        if (linked != null) {
            int i = 0;
            for (int n = linked.length(); i < n; i++) {
                // Throws JSONException if an entry is not an object; missing numeric keys read as
                // 0.
                JSONObject obj = linked.getJSONObject(i);
                linkedDeployables.add(new DeployableLink(obj.optInt("DeployableType"),
                        obj.optInt("DeployableID"), obj.optInt("OrderIndex")));
            }
        }
    }
    
    @Override
    public int getKind() {
        return type;
    }
    
    @Override
    public JSONObject toJson() {
        // The put calls declare JSONException; rethrow passes it on without wrapping it.
        try {
            JSONObject obj = super.toJson();
            obj.put("deployableType", type);
            JSONArray array = new JSONArray();
            for (Iterator iterator = linkedDeployables.iterator(); iterator.hasNext();
                    ) {
                DeployableLink item = (DeployableLink) iterator.next();
                JSONObject ld = new JSONObject();
                ld.put("DeployableType", item.type);
                ld.put("DeployableID", item.id);
                ld.put("OrderIndex", item.orderIndex);
                array.put(ld);
            }
            obj.put("LinkedDeployables", array);
            return obj;
        } catch (JSONException e) {
            // rethrow never returns; the throw only satisfies the compiler's flow check.
            throw rethrow(e);
        }
    }
    
    // Rethrows the checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
