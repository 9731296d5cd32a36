/*
 * Final JsonModelBase subtype that passes its JSON straight up the constructor chain.
 */
package app.content;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class JsonModelSubA extends JsonModelBase {

    public JsonModelSubA(@NonNull JSONObject jsonObject) {
        super(jsonObject);
    }
}
