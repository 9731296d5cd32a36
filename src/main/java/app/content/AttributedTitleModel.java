package app.content;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model for a Rich Text Block with a separate "attributedTitle". Extends
 * `RichTextBlock` to reuse base type logic, and adds `attributedTitle` from the top-level JSON.
 */
public class AttributedTitleModel extends RichTextBlock {
    /** Rich-text attributed title string (empty if missing). */
    public final String attributedTitle;

    /**
     * @param jsonObject the raw JSON; expected to include "attributedTitle".
     */
    public AttributedTitleModel(@NonNull JSONObject jsonObject) {
        super(jsonObject);
        // optString yields "" when the key is missing, so toJson writes "" back rather than
        // omitting the key.
        this.attributedTitle = jsonObject.optString("attributedTitle");
    }

    @NonNull
    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject result = super.toJson();
        result.put("attributedTitle", this.attributedTitle);
        return result;
    }
}
