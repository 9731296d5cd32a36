/*
 * Parses one flow step from JSON: its type, action type, settings, UI elements and an optional
 * start-point condition tree. toJson rebuilds the same keys so the step can be written back. Each
 * UI element is written field by field, including its triggers, design, settings and own condition
 * tree. firstTargetIdOf follows the first trigger of the first element to the next node id, and
 * FlowElement walks the graph through getFirstTargetId.
 */
package app.flow;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model3.Experience;
import app.synotor.conditions.ConditionNodeFactory;
import app.synotor.conditions.RuleNode;
import tracking.ComponentDefinition;

public abstract class BaseUiElement extends Experience {
   public Integer cachedIndex;
   public PlayerStepInfo stepInfo;
   public final int appType;
   public final ValueCache cache;
   public ActionType locatorType;
   public final String type;
   public final String actionType;
   public final JSONObject settingsJson;
   public final List<UiElement> uiElements;
   public final RuleNode conditionTree;
   public final boolean startable;

   public BaseUiElement(JSONObject json) throws JSONException {
      super(json);
      // The kind is fixed at 19 for every step and is returned by getKind.
      this.appType = 19;
      this.cache = new ValueCache();
      // The locator type starts as FindElement but is not final. BizFlowEventFactory reads it to
      // decide whether an element id goes into the event.
      this.locatorType = ActionType.FindElement;
      this.type = json.optString("Type");
      this.actionType = json.optString("ActionType");
      JSONObject settingsJson = json.optJSONObject("Settings");
      // A missing Settings object becomes an empty one, so toJson always writes a Settings object.
      this.settingsJson = settingsJson == null ? new JSONObject() : settingsJson;
      JSONArray elementsJson = json.optJSONArray("UIElements");
      List elements;
      if (elementsJson != null) {
         int length = elementsJson.length();
         // Elements are parsed in array order, and getJSONObject throws if any entry is not an
         // object, so one bad entry fails the whole step.
         ArrayList parsed = new ArrayList(length);
         elements = parsed;

         for(int i = 0; i < length; ++i) {
            parsed.add(new UiElement(elementsJson.getJSONObject(i)));
         }
      } else {
         // Without UIElements the list is empty, and firstTargetIdOf then returns null.
         elements = CollectionsKt.emptyList();
      }

      this.uiElements = elements;
      JSONObject rawSettings = json.optJSONObject("Settings");
      if (rawSettings != null) {
         rawSettings.optString("manuallyEditedName");
      }

      JSONObject conditionTrees = json.optJSONObject("ConditionTrees");
      JSONObject startPoint;
      JSONObject root;
      RuleNode tree;
      // The tree is built only when ConditionTrees, StartPoint and Root are all present; any gap
      // leaves it null.
      if (conditionTrees != null && (startPoint = conditionTrees.optJSONObject("StartPoint")) != null
            && (root = startPoint.optJSONObject("Root")) != null) {
         tree = ConditionNodeFactory.createNode(root);
      } else {
         tree = null;
      }

      this.conditionTree = tree;
      // The step is always startable here, so toJson writes the start tree whenever one exists.
      this.startable = true;
   }

   @Override
   public final int getKind() {
      return this.appType;
   }

   @Override
   public JSONObject toJson() {
      try {
         JSONObject json = super.toJson();
         JSONArray elementsJson = new JSONArray();

         // Element flags such as skippable are not written as separate keys; they come back on
         // reparse from the Settings object written below.
         for(UiElement element : (List<UiElement>) this.uiElements) {
            JSONObject elementJson = new JSONObject();
            elementJson.put("Id", element.id);
            elementJson.put("Title", element.title);
            elementJson.put("Type", element.type);
            JSONArray triggersJson = new JSONArray();

            for(Trigger trigger : (List<Trigger>) element.triggers) {
               triggersJson.put(trigger.toJson());
            }

            elementJson.put("Triggers", triggersJson);
            ComponentDefinition visualDesign = element.visualDesign;
            if (visualDesign != null) {
               elementJson.put("VisualDesign", visualDesign.toJson());
            }

            JSONObject identifySettings = element.identifySettings;
            if (identifySettings != null) {
               elementJson.put("IdentifySettings", identifySettings);
            }

            JSONObject elementSettings = element.settings;
            if (elementSettings != null) {
               elementJson.put("Settings", elementSettings);
            }

            RuleNode elementTree = element.conditionTree;
            if (elementTree != null) {
               JSONObject treesJson = new JSONObject();
               JSONObject rootJson = elementTree.toJson();
               // The nesting mirrors the parse path ConditionTrees, StartPoint, Root, so the
               // output can be read back by the UiElement constructor.
               treesJson.put("StartPoint", new JSONObject().put("Root", rootJson));
               elementJson.put("ConditionTrees", treesJson);
            }

            elementsJson.put(elementJson);
         }

         json.put("UIElements", elementsJson);
         json.put("Type", this.type);
         json.put("ActionType", this.actionType);
         json.put("Settings", this.settingsJson);
         if (this.isStartable()) {
            RuleNode startTree = this.getConditionTree();
            if (startTree != null) {
               // If the base JSON already has a ConditionTrees object, only its StartPoint is
               // replaced and its other keys stay.
               JSONObject treesJson = json.optJSONObject("ConditionTrees");
               if (treesJson == null) {
                  treesJson = new JSONObject();
                  json.put("ConditionTrees", treesJson);
               }

               treesJson.put("StartPoint", new JSONObject().put("Root", startTree.toJson()));
            }
         }

         return json;
      } catch (Throwable thrown) {
         // JSONException is checked, so it is passed on unchanged through rethrow instead of being
         // declared or wrapped.
         throw rethrow(thrown);
      }
   }

   /** The step's design, kept in the experience's componentDefinition. */
   public ComponentDefinition getVisualDesign() {
      return this.getComponentDefinition();
   }

   public boolean isStartable() {
      return this.startable;
   }

   public RuleNode getConditionTree() {
      return this.conditionTree;
   }

   public Integer getFirstTargetId() {
      // The lambda only delegates, so the result equals firstTargetIdOf(this).
      Function0 compute = () -> firstTargetIdOf(this);
      return (Integer) compute.invoke();
   }

   // Target node of the first trigger of the first UI element; -1 means none.
   public static final Integer firstTargetIdOf(BaseUiElement element) {
      UiElement first = (UiElement) CollectionsKt.firstOrNull(element.uiElements);
      List triggers;
      Trigger trigger;
      Integer target;
      if (first != null && (triggers = first.triggers) != null
            && (trigger = (Trigger) CollectionsKt.firstOrNull(triggers)) != null) {
         target = trigger.targetFlowNodeId;
      } else {
         target = null;
      }

      // A target of -1, which Trigger stores when TargetFlowNodeId is missing, becomes null.
      // Callers then only check for null, which ends a branch in FlowElement's walk.
      if (target != null && target.intValue() != -1) {
         return target;
      }

      return null;
   }

   /**
    * The unchecked cast lets any Throwable, checked ones included, be thrown as is from a method
    * that declares none.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
