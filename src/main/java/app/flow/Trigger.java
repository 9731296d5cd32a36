/*
 * Reads one trigger of a UI element from JSON, namely its id, type, name, optional settings and
 * target node id, and toJson writes the same keys back. DEFAULT_NEXT is a shared Next button
 * trigger with no target.
 */
package app.flow;

import org.json.JSONException;
import org.json.JSONObject;

public class Trigger {
   // "Next" button trigger without a target node.
   public static final Trigger DEFAULT_NEXT;
   public final int id;
   public final String type;
   public final String name;
   public final JSONObject settings;
   public final int targetFlowNodeId;

   static {
      try {
         // The target is -1, the same value used for a missing TargetFlowNodeId, which
         // firstTargetIdOf turns into null.
         DEFAULT_NEXT = new Trigger(new JSONObject().put("Type", "Button").put("Name", "Next")
               .put("TargetFlowNodeId", -1));
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public Trigger(JSONObject json) {
      // A missing Id gives 0 and missing strings give "", while a missing target gives -1.
      this.id = json.optInt("Id");
      this.type = json.optString("Type", "");
      this.name = json.optString("Name", "");
      this.settings = json.optJSONObject("Settings");
      this.targetFlowNodeId = json.optInt("TargetFlowNodeId", -1);
   }

   public JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put("Id", this.id);
      json.put("Type", this.type);
      json.put("Name", this.name);
      json.put("TargetFlowNodeId", this.targetFlowNodeId);
      JSONObject triggerSettings = this.settings;
      if (triggerSettings != null) {
         json.put("Settings", triggerSettings);
      }

      return json;
   }

   /**
    * Lets a checked JSONException from the static initializer be thrown without wrapping.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
