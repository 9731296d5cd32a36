/*
 * Another final JsonModelBase subtype whose constructor only hands its JSON to the parent.
 */
package app.content;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class JsonModelSubB extends JsonModelBase {

    public JsonModelSubB(@NonNull JSONObject jsonObject) {
        super(jsonObject);
    }
}
