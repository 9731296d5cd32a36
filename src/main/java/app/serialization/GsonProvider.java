/*
 * Builds one shared Gson instance with custom deserializers for the app's style, size and padding
 * types. gson is lazy in PUBLICATION mode: concurrent first accesses may each run createGson, but
 * only one result is kept and every reader sees that one. createGson itself returns a new instance
 * on each call, so calling it directly bypasses the shared instance.
 */
package app.serialization;

import app.adapter.PaddingDeserializer;
import app.adapter.WeightData;
import app.data.SizeData;
import app.data.UnitValueDeserializer;
import app.style.BaseStyleDeserializer;
import app.style.BorderDeserializer;
import app.style.CanvasBorderContainer;
import app.style.CornerRadiusDeserializer;
import app.style.CornerRadiusStyle;
import app.style.ElementStyle;
import app.style.FontStyle;
import app.style.FontStyleDeserializer;
import app.style.IconContainer;
import app.style.IconDeserializer;
import app.style.ShadowStyle;
import app.style.TextStyle;
import app.style.TextStyleDeserializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

// Singleton / Factory
public abstract class GsonProvider {
    public static final Lazy<Gson> gson = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, GsonProvider::createGson);

    public static final Gson createGson() {
        // registerTypeAdapter binds each deserializer to its exact class only, not to subclasses,
        // so a new type needing custom parsing must be registered here as well.
        return new GsonBuilder()
                .registerTypeAdapter(WeightData.class, new PaddingDeserializer())
                .registerTypeAdapter(SizeData.class, new UnitValueDeserializer())
                .registerTypeAdapter(ShadowStyle.class, new ShadowStyle.ShadowStyleDeserializer())
                .registerTypeAdapter(CornerRadiusStyle.class, new CornerRadiusDeserializer())
                .registerTypeAdapter(FontStyle.class, new FontStyleDeserializer())
                .registerTypeAdapter(ElementStyle.class, new BaseStyleDeserializer())
                .registerTypeAdapter(TextStyle.class, new TextStyleDeserializer())
                .registerTypeAdapter(IconContainer.class, new IconDeserializer())
                .registerTypeAdapter(CanvasBorderContainer.class, new BorderDeserializer())
                .create();
    }
} // GsonProvider
