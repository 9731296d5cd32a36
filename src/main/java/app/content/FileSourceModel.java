package app.content;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model for "FileSource" JSON blocks. Subclasses WidgetObject, reading
 * `fileSource`, `loop`, and `speed` from its "Content" object.
 */
public final class FileSourceModel extends WidgetObject {
    /** File source (null when there is no "Content"). */
    public final String fileSource;
    /** Whether to loop playback. */
    public final boolean loop;
    /** Playback speed multiplier (defaults to 1.0). */
    public final float speed;

    /**
     * @param jsonObject the raw JSON; "Content" should contain "FileSource", "Loop", "Speed".
     */
    public FileSourceModel(@NonNull JSONObject jsonObject) {
        super(jsonObject);
        JSONObject content = jsonObject.optJSONObject("Content");
        // fileSource is null only when "Content" is missing. A "Content" without "FileSource"
        // gives "".
        this.fileSource = content != null ? content.optString("FileSource", "") : null;
        this.loop       = content != null && content.optBoolean("Loop", false);
        // Speed defaults to 1.0 and is narrowed from double to float.
        this.speed      = (float)(content != null ? content.optDouble("Speed", 1.0) : 1.0);
    }

    @NonNull
    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject result = super.toJson();
        JSONObject jSONObject = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null fileSource is left out of
        // the output.
        jSONObject.put("FileSource", this.fileSource);
        jSONObject.put("Loop", this.loop);
        jSONObject.put("Speed", Float.valueOf(this.speed));
        // "Content" is always written, even if the input had none, and it replaces any "Content"
        // set by super.toJson().
        result.put("Content", jSONObject);
        return result;
    }
}
