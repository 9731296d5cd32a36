/*
 * Parses one UI element of a flow step from JSON: id, title, type, its triggers, visual design,
 * identify and settings objects, and an optional condition tree. It also reads behaviour flags out
 * of Settings. Each trigger's Type picks a Trigger subclass. BaseUiElement.toJson writes these
 * fields back, with the flags carried only inside Settings.
 */
package app.flow;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.condition.CustomTriggerCondition;
import app.condition.ElementCondition;
import app.condition.KeyboardEventCondition;
import app.condition.SimpleCondition;
import app.condition.SwipeCondition;
import app.condition.TriggerCondition;
import app.synotor.conditions.ConditionNodeFactory;
import app.synotor.conditions.RuleNode;
import tracking.ComponentDefinition;

public final class UiElement {
   public final int id;
   public final String title;
   public final String type;
   public final List triggers;
   public final ComponentDefinition visualDesign;
   public final JSONObject identifySettings;
   public final JSONObject settings;
   public final RuleNode conditionTree;
   public boolean autoScrollToElement;
   public boolean dismissWithAnyInteraction;
   public boolean skippable;
   public boolean screenChange;
   public boolean autoFocus;

   public UiElement(JSONObject json) throws JSONException {
      // A missing Id gives -1, unlike Trigger, where it gives 0.
      this.id = json.optInt("Id", -1);
      this.title = json.optString("Title", "");
      this.type = json.optString("Type", "");
      JSONArray triggersJson = json.optJSONArray("Triggers");
      List parsedTriggers;
      if (triggersJson != null) {
         int count = triggersJson.length();
         ArrayList list = new ArrayList(count);

         for(int i = 0; i < count; ++i) {
            // An entry that is not an object throws here and aborts the whole element.
            JSONObject triggerJson = triggersJson.getJSONObject(i);
            String triggerType = triggerJson.optString("Type");
            Trigger trigger;
            if (triggerType != null) {
                  // Text, Button, Click, Custom, Swipe and TapNoAppAction each pick a subclass.
                  // Any other value, including the empty string a missing Type yields, gives a
                  // plain Trigger.
                  switch (triggerType) {
                     case "Text":
                        trigger = new KeyboardEventCondition(triggerJson);
                        break;
                     case "Button":
                        trigger = new SimpleCondition(triggerJson);
                        break;
                     case "Click":
                        trigger = new ElementCondition(triggerJson);
                        break;
                     case "Custom":
                        trigger = new CustomTriggerCondition(triggerJson);
                        break;
                     case "Swipe":
                        trigger = new SwipeCondition(triggerJson);
                        break;
                     case "TapNoAppAction":
                        trigger = new TriggerCondition(triggerJson);
                        break;
                     default:
                        trigger = new Trigger(triggerJson);
                  }
            } else {
               trigger = new Trigger(triggerJson);
            }

            list.add(trigger);
         }

         parsedTriggers = list;
      } else {
         // Without Triggers the list is empty, so firstTargetIdOf finds no target for this
         // element.
         parsedTriggers = CollectionsKt.emptyList();
      }

      this.triggers = parsedTriggers;
      JSONObject designJson = json.optJSONObject("VisualDesign");
      RuleNode tree = null;
      // Without VisualDesign this stays null and BaseUiElement.toJson omits the key.
      this.visualDesign = designJson != null ? new ComponentDefinition(designJson) : null;
      this.identifySettings = json.optJSONObject("IdentifySettings");
      this.settings = json.optJSONObject("Settings");
      // Scrolling to the element defaults to true even with no Settings, while the other flags
      // keep Java's default of false.
      this.autoScrollToElement = true;
      JSONObject conditionTrees = json.optJSONObject("ConditionTrees");
      if (conditionTrees != null) {
         JSONObject startPoint = conditionTrees.optJSONObject("StartPoint");
         if (startPoint != null) {
            JSONObject root = startPoint.optJSONObject("Root");
            if (root != null) {
               // A tree is built only when ConditionTrees, StartPoint and Root are all present.
               tree = ConditionNodeFactory.createNode(root);
            }
         }
      }

      this.conditionTree = tree;
      JSONObject elementSettings = this.settings;
      if (elementSettings != null) {
         // Each key's default matches the no-Settings default, so a missing key behaves the same
         // as a missing Settings object.
         this.autoScrollToElement = elementSettings.optBoolean("auto_scroll_to_element", true);
         this.dismissWithAnyInteraction = elementSettings.optBoolean("dismiss_with_any_interaction", false);
         this.skippable = elementSettings.optBoolean("skippable", false);
         this.screenChange = elementSettings.optBoolean("screen_change", false);
         this.autoFocus = elementSettings.optBoolean("auto_focus", false);
      }
   }
}
