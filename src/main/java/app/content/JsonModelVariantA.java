package app.content;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Data model for a JSON "Variant A" object. Extends `WidgetObject`.
 *
 */
public final class JsonModelVariantA extends WidgetObject {

    /**
     * @param jsonObject the raw JSON for this variant
     */
    public JsonModelVariantA(@NonNull JSONObject jsonObject) {
        // WidgetObject does all the parsing. This class adds no fields.
        super(jsonObject);
    }
}
