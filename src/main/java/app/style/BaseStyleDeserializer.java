/*
 * Gson deserializer that builds a fresh ElementStyle and fills it through
 * StyleParser.populateStyle; the type argument is ignored, so every call yields an ElementStyle.
 */
package app.style;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public final class BaseStyleDeserializer implements JsonDeserializer {
    @Override
    public final Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        ElementStyle elementStyle = new ElementStyle();
        StyleParser.populateStyle(elementStyle, jsonElement, jsonDeserializationContext);
        return elementStyle;
    }
}
