package app.content;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.serialization.GsonProvider;

/**
 * Data model for "Rich Text Block" Quill-style blocks. Similar to RichTextBlock,
 * but extracts Content/Quill/ops into a list of RichTextData entries.
 */
public final class QuillDeltaModel extends RichTextBlock {
    /** List of Quill “ops,” each deserialized into RichTextData. */
    public final ArrayList<RichTextData> ops;

    /**
     * @param jsonObject the raw JSON; expects Content/Quill/ops to contain an array of op objects.
     */
    public QuillDeltaModel(@NonNull JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        this.ops = new ArrayList<>();

        // Navigate to Content → Quill → ops
        JSONObject content = jsonObject.optJSONObject("Content");
        // A missing "Content", "Quill" or "ops" at any level leaves ops empty.
        JSONObject quill = null;
        JSONArray  opsArray  = null;
        if (content != null) {
            quill = content.optJSONObject("Quill");
            if (quill != null) {
                opsArray = quill.optJSONArray("ops");
            }
        }

        // If "ops" exists, deserialize each element into RichTextData
        if (opsArray != null) {
            int length = opsArray.length();
            for (int i = 0; i < length; ++i) {
                // getJSONObject throws JSONException when an element is not an object, which
                // aborts the whole constructor.
                JSONObject element = opsArray.getJSONObject(i);
                if (element != null) {
                    Gson gson = GsonProvider.gson.getValue();
                    String jsonString = element.toString();
                    // Each op is serialized to a string and parsed by the shared Gson into
                    // RichTextData.
                    RichTextData parsed = gson.fromJson(jsonString, RichTextData.class);
                    this.ops.add(parsed);
                }
            }
        }
    }

    @NonNull
    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject result = super.toJson();
        // Only Quill.ops is written under "Content", and it replaces any "Content" already placed
        // by super.toJson().
        JSONObject jSONObject = new JSONObject();

        // Build Content → Quill → ops
        JSONObject jSONObject2 = new JSONObject();
        JSONArray jSONArray = new JSONArray();
        // ops is a raw list that holds only RichTextData, as filled by the constructor.
        for (RichTextData richTextData : (ArrayList<RichTextData>) this.ops) {
            jSONArray.put(richTextData.toJsonObject());
        }
        jSONObject2.put("ops", jSONArray);
        jSONObject.put("Quill", jSONObject2);
        result.put("Content", jSONObject);
        return result;
    }
}
