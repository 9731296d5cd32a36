/*
 * Gives container widgets a distinct, final model type, built directly from their JSON object.
 */
package app.content;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Model of a container element (NodeType.CONTAINER). All parsing is inherited from WidgetObject.
 */
public final class QuestionContainerModel extends WidgetObject {
    public QuestionContainerModel(@NonNull JSONObject jsonObject) {
        super(jsonObject);
    }
}
