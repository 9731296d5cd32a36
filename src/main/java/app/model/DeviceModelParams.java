/*
 * Reads device model and device type arguments from the inherited funcArgs, turning blank values
 * into null.
 */
package app.model;

import app.synotor.conditions.RuleNode;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceModelParams extends RuleNode {
    public String deviceModelInput;
    public List<String> deviceModels;
    public String deviceType;

    public DeviceModelParams(final JSONObject rawData) throws JSONException {
        super(rawData);
        if (funcArgs != null) {
            Object input = funcArgs.opt("DeviceModelInput");
            // DeviceModelInput may be a single string or an array; any other type leaves both
            // deviceModelInput and deviceModels null.
            if (input instanceof String) {
                String str = (String) input;
                deviceModelInput = !StringsKt.isBlank(str) ? str : null;
            } else if (input instanceof JSONArray) {
                List<String> list = new ArrayList<>();
                JSONArray array = (JSONArray) input;
                //noinspection ForLoopReplaceableByForEach
                for (int i = 0, size = array.length(); i < size; i++) {
                    String str = array.optString(i);
                    if (!StringsKt.isBlank(str)) {
                        list.add(str);
                    }
                }
                // Blank entries are dropped, so ["A", " ", ""] yields ["A"], and an array with no
                // non-blank entry yields null rather than an empty list.
                deviceModels = list.isEmpty() ? null : list;
            }
            String type = funcArgs.optString("DeviceType");
            deviceType = !StringsKt.isBlank(type) ? type : null;
        }
    }
}
