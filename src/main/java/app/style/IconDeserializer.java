/*
 * Gson deserializer that builds an IconContainer, fills its shared style fields through
 * StyleParser.populateStyle, then reads an optional icon member as IconStyle.
 */
package app.style;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public final class IconDeserializer implements JsonDeserializer {
    @Override
    public final Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        IconContainer iconContainer = new IconContainer();
        StyleParser.populateStyle(iconContainer, jsonElement, jsonDeserializationContext);
        // Unlike populateStyle, this call throws IllegalStateException when the element is not a
        // JSON object.
        JsonElement memberOrNull = StyleParser.getMemberOrNull(jsonElement.getAsJsonObject(), "icon");
        if (memberOrNull != null) {
            iconContainer.setIcon((IconStyle) jsonDeserializationContext.deserialize(memberOrNull, IconStyle.class));
        }
        return iconContainer;
    }
}
