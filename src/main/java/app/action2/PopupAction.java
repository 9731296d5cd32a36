/*
 * Builds a popup action from flow node JSON, taking its cached index and visual design from the
 * first UI element. The condition tree is read from that same element on each call, and the action
 * never reports itself startable.
 */
package app.action2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

import app.synotor.conditions.RuleNode;
import app.flow.ActionType;
import app.flow.BaseUiElement;
import app.flow.UiElement;

/**
 * Represents a popup item.
 * Can't be started.
 */
public final class PopupAction extends BaseUiElement {

    public PopupAction(@NonNull JSONObject json) throws JSONException {
        super(json);
        this.locatorType = ActionType.Popup;
        UiElement popupElement = (UiElement) CollectionsKt.firstOrNull(this.uiElements);
        if (popupElement != null) {
            this.cachedIndex = popupElement.id;
            this.setComponentDefinition(popupElement.visualDesign);
        }
    }



    @Override
    public boolean isStartable() {
        return false;
    }



    @Nullable
    @Override
    public RuleNode getConditionTree() {
        // Looked up on each call rather than cached, so an empty element list yields null.
        UiElement popupElement = (UiElement) CollectionsKt.firstOrNull(this.uiElements);
        return (popupElement != null) ? popupElement.conditionTree : null;
    }
}
