/*
 * Copies recognised members of a Gson JSON object onto a given ElementStyle, work shared by the
 * style deserializers. opacity, lineHeight and background are read as primitives; nested members
 * go back through the Gson context as their own types; backcover is split into a style and an
 * action. Absent and JSON-null members are skipped alike, so every member is optional and leaves
 * the style's existing value untouched.
 */
package app.style;

import app.action3.ItemAction;
import app.adapter.BorderData;
import app.answers.list.WMFlexObject;
import app.data.ViewStyleSize;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;

public abstract class StyleParser {
    /**
     * Members are applied one by one, so a failure part-way keeps the setters already run and
     * rethrows the original Throwable unwrapped.
     */
    public static final void populateStyle(ElementStyle elementStyle, JsonElement jsonElement, JsonDeserializationContext jsonDeserializationContext) {
        try {
            // Arrays, primitives and JSON null are ignored, leaving the style unchanged.
            if (jsonElement.isJsonObject()) {
                JsonObject asJsonObject = jsonElement.getAsJsonObject();
                JsonElement memberOrNull = getMemberOrNull(asJsonObject, "opacity");
                if (memberOrNull != null) {
                    // A non-primitive opacity, such as a nested object, is dropped; a string
                    // primitive is parsed, so "0.5" yields 0.5f, while "abc" makes getAsFloat
                    // throw NumberFormatException.
                    if (!memberOrNull.isJsonPrimitive()) {
                        memberOrNull = null;
                    }
                    if (memberOrNull != null) {
                        elementStyle.setOpacity(memberOrNull.getAsFloat());
                    }
                }
                JsonElement memberOrNull2 = getMemberOrNull(asJsonObject, "lineHeight");
                if (memberOrNull2 != null) {
                    if (!memberOrNull2.isJsonPrimitive()) {
                        memberOrNull2 = null;
                    }
                    if (memberOrNull2 != null) {
                        elementStyle.setLineHeight(Double.valueOf(memberOrNull2.getAsDouble()));
                    }
                }
                JsonElement memberOrNull3 = getMemberOrNull(asJsonObject, "background");
                if (memberOrNull3 != null) {
                    if (!memberOrNull3.isJsonPrimitive()) {
                        memberOrNull3 = null;
                    }
                    if (memberOrNull3 != null) {
                        // getAsString also accepts numbers and booleans, so background: 12 becomes
                        // the string "12".
                        elementStyle.setBackground(memberOrNull3.getAsString());
                    }
                }
                JsonElement memberOrNull4 = getMemberOrNull(asJsonObject, "cornerRadius");
                if (memberOrNull4 != null) {
                    // context.deserialize runs whatever adapter Gson has for the target type, so
                    // nested values can use the program's own deserializers.
                    elementStyle.setCornerRadius((CornerRadiusStyle) jsonDeserializationContext.deserialize(memberOrNull4, CornerRadiusStyle.class));
                }
                JsonElement memberOrNull5 = getMemberOrNull(asJsonObject, "shadow");
                if (memberOrNull5 != null) {
                    elementStyle.setShadow((ShadowStyle) jsonDeserializationContext.deserialize(memberOrNull5, ShadowStyle.class));
                }
                JsonElement memberOrNull6 = getMemberOrNull(asJsonObject, "size");
                if (memberOrNull6 != null) {
                    elementStyle.setSize((ViewStyleSize) jsonDeserializationContext.deserialize(memberOrNull6, ViewStyleSize.class));
                }
                JsonElement memberOrNull7 = getMemberOrNull(asJsonObject, "border");
                if (memberOrNull7 != null) {
                    elementStyle.setBorder((BorderData) jsonDeserializationContext.deserialize(memberOrNull7, BorderData.class));
                }
                JsonElement memberOrNull8 = getMemberOrNull(asJsonObject, "position");
                if (memberOrNull8 != null) {
                    elementStyle.setPosition((PositionStyle) jsonDeserializationContext.deserialize(memberOrNull8, PositionStyle.class));
                }
                JsonElement memberOrNull9 = getMemberOrNull(asJsonObject, "flex");
                if (memberOrNull9 != null) {
                    elementStyle.setFlex((WMFlexObject) jsonDeserializationContext.deserialize(memberOrNull9, WMFlexObject.class));
                }
                JsonElement memberOrNull10 = getMemberOrNull(asJsonObject, "padding");
                if (memberOrNull10 != null) {
                    elementStyle.setPadding((PaddingStyle) jsonDeserializationContext.deserialize(memberOrNull10, PaddingStyle.class));
                }
                JsonElement memberOrNull11 = getMemberOrNull(asJsonObject, "margin");
                if (memberOrNull11 != null) {
                    elementStyle.setMargin((PaddingStyle) jsonDeserializationContext.deserialize(memberOrNull11, PaddingStyle.class));
                }
                JsonElement memberOrNull12 = getMemberOrNull(asJsonObject, "font");
                if (memberOrNull12 != null) {
                    elementStyle.setFont((FontStyle) jsonDeserializationContext.deserialize(memberOrNull12, FontStyle.class));
                }
                JsonElement memberOrNull13 = getMemberOrNull(asJsonObject, "backcover");
                if (memberOrNull13 != null) {
                    // backcover must be an object, or getAsJsonObject throws
                    // IllegalStateException; its keys Style and Action are capitalised, unlike the
                    // others.
                    JsonObject asJsonObject2 = memberOrNull13.getAsJsonObject();
                    JsonElement memberOrNull14 = getMemberOrNull(asJsonObject2, "Style");
                    // Both inner members are optional; a backcover with neither still sets a
                    // StyleAndAction holding two nulls.
                    BackgroundStyle backgroundStyle = memberOrNull14 != null ? (BackgroundStyle) jsonDeserializationContext.deserialize(memberOrNull14, BackgroundStyle.class) : null;
                    JsonElement memberOrNull15 = getMemberOrNull(asJsonObject2, "Action");
                    // Action is re-serialized and reparsed as an org.json JSONObject, whose
                    // constructor throws the checked JSONException when, for example, Action is an
                    // array.
                    elementStyle.setBackcover(new StyleAndAction(backgroundStyle, memberOrNull15 != null ? new ItemAction(null, new JSONObject(memberOrNull15.toString())) : null));
                }
            }
        } catch (Throwable thrown) {
            // JSONObject's checked exception is passed on unchecked
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null both for a missing key and for one mapped to JSON null, so {"opacity": null}
     * behaves as if opacity were absent.
     */
    public static final JsonElement getMemberOrNull(JsonObject jsonObject, String str) {
        if (!jsonObject.has(str)) {
            return null;
        }
        JsonElement jsonElement = jsonObject.get(str);
        if (jsonElement.isJsonNull()) {
            return null;
        }
        return jsonElement;
    }

    /**
     * T is inferred as RuntimeException at the call site, so any Throwable is rethrown undeclared;
     * the cast is erased and the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
