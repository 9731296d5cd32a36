/*
 * Turns a JSON size object into a SizeData. It reads unit, value, auto and customValue leniently,
 * so a field of an unexpected type becomes null, false or a default instead of failing.
 * primitiveToString is the shared helper that turns one scalar field into text.
 */
package app.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

import kotlin.text.StringsKt;

/**
 * Gson deserializer for size values.
 *
 * Values arrive as objects such as:
 * ```json
 * { "unit": "px", "value": 32, "auto": false }
 * ```
 *
 * "unit" may also be an object holding its own "value".
 * A missing "value" becomes "0".
 */
public final class UnitValueDeserializer implements JsonDeserializer {
  /**
   * Returns text for scalars only. Numbers go through Number.toString, and strings and booleans
   * through getAsString, so true gives "true". A missing field, JSON null, an object or an array
   * gives null.
   */
  public static String primitiveToString(JsonElement el) {
    if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) return null;
    JsonPrimitive p = el.getAsJsonPrimitive();
    if (p.isNumber()) return p.getAsNumber().toString();
    return p.getAsString();
  }

  @Override
  public Object deserialize(
      JsonElement json,
      Type typeOfT,
      JsonDeserializationContext context
  ) {
    // Anything other than an object, including JSON null, yields a default SizeData rather than
    // null.
    if (json == null || !json.isJsonObject()) {
      return new SizeData();
    }

    JsonObject obj = json.getAsJsonObject();
    String unit = null;

    JsonElement unitEl = obj.get("unit");
    if (unitEl != null && !unitEl.isJsonNull()) {
      if (unitEl.isJsonPrimitive()) {
        unit = unitEl.getAsJsonPrimitive().getAsString();
      } else if (unitEl.isJsonObject()) {
        unit = primitiveToString(unitEl.getAsJsonObject().get("value"));
      }
    }

    String value = primitiveToString(obj.get("value"));
    if (value == null) value = "0";

    boolean autoValue = false;
    JsonElement autoEl = obj.get("auto");
    if (autoEl != null && !autoEl.isJsonNull() && autoEl.isJsonPrimitive()) {
      JsonPrimitive p = autoEl.getAsJsonPrimitive();
      if (p.isBoolean()) {
        autoValue = p.getAsBoolean();
      } else if (p.isString()) {
        // The match ignores case, so "TRUE" or "True" sets auto; numbers and any other string
        // leave it false.
        autoValue = kotlin.text.StringsKt.equals(p.getAsString(), "true", true);
      }
    }

    String customValue = primitiveToString(obj.get("customValue"));

    return new SizeData(unit, value, autoValue, customValue);
  }
}
