/*
 * Builds a group deployable from its JSON object on top of the Experience fields. It reads the
 * order index, the group type and an open-by-default flag stored as text in Settings. It also
 * reads the LinkedDeployables entries as LinkedItem values sorted by orderIndex. getKind reports
 * the fixed kind 6, and toJson writes each parsed value back in the same shape.
 */
package app.survey;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model3.Experience;

/** Group of linked deployables with a [GroupType] and an open-by-default flag. */
public final class GroupDeployable extends Experience {
    
    public final int type;
    public final int orderIndex;
    public final int groupType;
    public final boolean isOpenByDefault;
    public final ArrayList linkedDeployables;
    
    public GroupDeployable(JSONObject root) throws JSONException {
        super(root);
        type = 6;
        linkedDeployables = new ArrayList();
        // Missing or non-numeric values fall back to 0 for OrderIndex and 1 for GroupType.
        orderIndex = root.optInt("OrderIndex", 0);
        groupType = root.optInt("GroupType", 1);
        JSONObject settings = root.optJSONObject("Settings");
        String openStr = settings != null ? settings.optString("isOpenByDefault",
                "False") : null;
        // Case-insensitive match on the text: True or true give true, while yes or a missing
        // Settings object give false.
        isOpenByDefault = openStr != null ? StringsKt.equals(openStr, "True",
                true) : false;
        JSONArray linked = root.optJSONArray("LinkedDeployables");
        if (linked != null) {
            int i = 0;
            for (int n = linked.length(); i < n; i++) {
                JSONObject obj = linked.getJSONObject(i);
                // Missing keys read as 0; a non-object entry throws JSONException.
                linkedDeployables.add(new LinkedItem(obj.optInt("DeployableType"),
                        obj.optInt("DeployableID"), obj.optInt("OrderIndex")));
            }
        }
        if (linkedDeployables.size() > 1) {
            // Kotlin sortWith is stable, so items with equal orderIndex keep their JSON order.
            CollectionsKt.sortWith(linkedDeployables, new LinkedItemOrder());
        }
    }
    
    @Override
    public int getKind() {
        return type;
    }
    
    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("deployableType", type);
            obj.put("OrderIndex", orderIndex);
            obj.put("GroupType", groupType);
            // Keeps any Settings the parent wrote and adds the flag; otherwise starts a new
            // object.
            JSONObject settings = obj.optJSONObject("Settings");
            if (settings == null) {
                settings = new JSONObject();
            }
            // Written as the strings True and False, the form the constructor parses.
            settings.put("isOpenByDefault", isOpenByDefault ? "True" : "False");
            obj.put("Settings", settings);
            JSONArray array = new JSONArray();
            for (Iterator iterator = linkedDeployables.iterator(); iterator.hasNext();
                    ) {
                LinkedItem item = (LinkedItem) iterator.next();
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
