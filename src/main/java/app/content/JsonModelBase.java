/*
 * Adds nothing to WidgetObject; JsonModelSubA and JsonModelSubB extend it.
 */
package app.content;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class JsonModelBase extends WidgetObject {

    public JsonModelBase(@NonNull JSONObject jsonObject) {
        super(jsonObject);
    }
}
