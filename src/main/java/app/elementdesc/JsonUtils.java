/*
 * JSON helpers: one merges an override object shallowly into a base object, the other reads a
 * rectangle from JSON.
 */
package app.elementdesc;

import android.graphics.RectF;
import android.text.Html;
import android.text.TextUtils;

import java.util.Iterator;

import app.logging.SdkLogger;

import kotlin.Lazy;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    public static final String mergeJson(String baseJson, String overridesJson) {
        // An empty or null base gives null without looking at the overrides.
        if (TextUtils.isEmpty(baseJson)) {
            return null;
        }
        JSONObject base = null;
        if (baseJson != null) {
            try {
                base = new JSONObject(baseJson);
            } catch (Exception e) {
                // the base may arrive HTML-escaped
                try {
                    base = new JSONObject(Html.fromHtml(baseJson, Html.FROM_HTML_MODE_LEGACY).toString());
                } catch (Exception e2) {
                }
            }
        }
        // Only top-level keys are merged, and each override key replaces the base's value whole.
        // So base {"a":1,"b":{"x":1}} with overrides {"b":2} gives {"a":1,"b":2}. If the base
        // couldn't be parsed even after unescaping, the overrides are still read but null is
        // returned.
        try {
            JSONObject overrides = new JSONObject(overridesJson);
            Iterator<String> keys = overrides.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = overrides.get(key);
                if (base != null) {
                    base.put(key, value);
                }
            }
            if (base != null) {
                return base.toString();
            }
            return null;
        } catch (Exception e) {
            Lazy lazy = SdkLogger.remoteLogger;
            SdkLogger.warn(e.toString());
            return null;
        }
    }

    public static RectF parseRectF(String json) throws JSONException {
        if (json != null && json.length() != 0) {
            JSONObject jsonObject = new JSONObject(json);
            float left = (float) jsonObject.getDouble("left");
            float top = (float) jsonObject.getDouble("top");
            // Width and height are added to left and top to get right and bottom. Left 10, top 20,
            // width 30, height 40 gives (10, 20, 40, 60). A missing key throws JSONException.
            return new RectF(left, top, ((float) jsonObject.getDouble("width")) + left, ((float) jsonObject.getDouble("height")) + top);
        }
        return new RectF();
    }
}
