/*
 * Gson deserializer that builds a CanvasBorderContainer, fills its shared style fields through
 * StyleParser.populateStyle, then reads an optional canvasBorder member as BorderData.
 */
package app.style;

import app.adapter.BorderData;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public final class BorderDeserializer implements JsonDeserializer {
    @Override
    public final Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        CanvasBorderContainer canvasBorderContainer = new CanvasBorderContainer();
        StyleParser.populateStyle(canvasBorderContainer, jsonElement, jsonDeserializationContext);
        // getAsJsonObject throws IllegalStateException on a non-object element, even though
        // populateStyle quietly skips such input.
        JsonElement memberOrNull = StyleParser.getMemberOrNull(jsonElement.getAsJsonObject(), "canvasBorder");
        // A missing or JSON-null canvasBorder leaves the border unset.
        if (memberOrNull != null) {
            canvasBorderContainer.setBorder((BorderData) jsonDeserializationContext.deserialize(memberOrNull, BorderData.class));
        }
        return canvasBorderContainer;
    }
}
