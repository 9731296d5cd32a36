/*
 * Turns a flow node's JSON into a find-element action. After the base class parses the node, it
 * reads the pending flag from Settings. It then derives the element to locate from the first UI
 * element: it caches that element's id and visual design and builds an ElementDescription from its
 * identify settings and flags. Both the element model and the condition tree come only from that
 * first element, so an empty element list leaves them null.
 */
package app.action2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

import app.synotor.conditions.RuleNode;
import app.elementdesc.ElemDescriptor;
import app.elementdesc.ElementDescription;
import app.flow.ActionType;
import app.flow.BaseUiElement;
import app.flow.UiElement;

/**
 * Action whose target UI element is described by an ElementDescription
 * taken from the identify settings of its first UI element.
 */
public class FindElementAction extends BaseUiElement {

    public ElementDescription elementModel;
    public boolean isPending;


    public FindElementAction(@NonNull JSONObject json) throws JSONException {
        super(json);

        JSONObject settings = json.optJSONObject("Settings");
        if (settings != null) {
            // isPending is only set to true here, so it stays false when the flag is absent or
            // false.
            if (settings.optBoolean("isPending", false)) {
                isPending = true;
            }
        }
        JSONObject settings1 = json.optJSONObject("Settings");
        if (settings1 != null) {
            settings1.optString("manuallyEditedName");

        }

        this.locatorType = ActionType.FindElement;

        // Use the first UI element.
        UiElement targetElement = (UiElement) CollectionsKt.firstOrNull(this.uiElements);
        if (targetElement != null) {
            this.cachedIndex = targetElement.id;
            this.setComponentDefinition(targetElement.visualDesign);
            JSONObject idSettings = targetElement.identifySettings;
            if (idSettings != null) {
                JSONObject flags = idSettings.optJSONObject("fe_flags");
                // Prepare the element description.
                JSONObject elementDesc = idSettings.optJSONObject("ElementDescription");
                if (elementDesc != null) {
                    this.elementModel = new ElementDescription(elementDesc, flags);
                    // One flag drives two settings: autoFocus marks the model dirty and, when a
                    // web element descriptor exists, makes it ignore text.
                    boolean autoFocus = targetElement.autoFocus;
                    this.elementModel.dirty = autoFocus;
                    ElemDescriptor webelemDesc = this.elementModel.webElemDesc;
                    if (webelemDesc != null)
                        webelemDesc.ignoreText = autoFocus;
                }
            }
        }
    }



    @Nullable
    @Override
    public RuleNode getConditionTree() {
        UiElement findElement = (UiElement)CollectionsKt.firstOrNull(this.uiElements);
        return (findElement != null) ? findElement.conditionTree : null;
    }



    @Override
    public boolean isStartable() {
        // Find-element actions are not startable by themselves; AutoStepAction overrides this to
        // return true.
        return false;
    }
}
