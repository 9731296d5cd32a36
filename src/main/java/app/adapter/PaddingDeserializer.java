/*
 * Turns a JSON padding value into a WeightData of top, left, right and bottom. A bare number or
 * string fills all four sides, and an object is read key by key. Anything else, JSON null and
 * arrays included, gives the no-argument WeightData.
 */
package app.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public final class PaddingDeserializer implements JsonDeserializer<Object> {

    /**
     * Returns 0 when the key is absent or its value is not a primitive. Numbers come back as
     * Integer, and other primitives, booleans included, come back as their string form.
     */
    public static Object readValue(JsonObject json, String key) {
        if (!json.has(key)) return 0;
        JsonElement el = json.get(key);
        if (!el.isJsonPrimitive()) return 0;
        JsonPrimitive prim = el.getAsJsonPrimitive();
        return prim.isNumber() ? prim.getAsInt() : prim.getAsString();
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null) return new WeightData();

        if (json.isJsonPrimitive()) {
            JsonPrimitive prim = json.getAsJsonPrimitive();
            if (prim.isNumber()) {
                Integer v = prim.getAsInt();
                return new WeightData(v, v, v, v);
            }
            String s = prim.getAsString();
            return new WeightData(s, s, s, s);
        }

        // For {"top": 4, "left": "auto"} this yields top 4, left "auto", right 0, bottom 0.
        if (json.isJsonObject()) {
            JsonObject obj = json.getAsJsonObject();
            Object top = readValue(obj, "top");
            Object left = readValue(obj, "left");
            Object right = readValue(obj, "right");
            Object bottom = readValue(obj, "bottom");
            return new WeightData(top, left, right, bottom);
        }

        return new WeightData();
    }
}
