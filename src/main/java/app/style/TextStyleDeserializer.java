/*
 * Gson deserializer that returns a new TextStyle filled by StyleParser.populateStyle, giving a
 * style that can also apply font and shadow to a TextView.
 */
package app.style;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public final class TextStyleDeserializer implements JsonDeserializer {
    @Override
    public final Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        TextStyle textStyle = new TextStyle();
        StyleParser.populateStyle(textStyle, jsonElement, jsonDeserializationContext);
        return textStyle;
    }
}
