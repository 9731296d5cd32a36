/*
 * Deferred call that stores a loaded-image array, a button, a boolean and ten strings, and on
 * invoke passes them unchanged to ButtonFactory.applyBackgroundLayers, returning its result.
 */
package app.content;

import android.widget.Button;

import kotlin.jvm.functions.Function0;

import app.image.LoadedImage;

/**
 * A zero-argument function that calls ButtonFactory.applyBackgroundLayers with the
 * captured loaded images, button, layering flag and tiling parameters.
 *
 */
public final class BackgroundLayersTask implements Function0 {
    public final LoadedImage[] layers;
    public final Button button;
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;
    public final String fifth;
    public final boolean layered;
    public final String sixth;
    public final String seventh;
    public final String eighth;
    public final String ninth;
    public final String tenth;

    /**
     * Parameter names differ from the fields they fill (useFallbackColor goes into layered,
     * valueColor into sixth, and so on); only the positional order matters.
     */
    public BackgroundLayersTask(LoadedImage[] layers, Button button, String first, String second, String third, String fourth, String fifth, boolean useFallbackColor, String valueColor, String startColor, java.lang.String c, String s, String imageColor) {
        this.layers = layers;
        this.button = button;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.layered = useFallbackColor;
        this.sixth = valueColor;
        this.seventh = startColor;
        this.eighth = c;
        this.ninth = s;
        this.tenth = imageColor;
    }

    @Override
    public final Object invoke() {
        // Arguments go out in constructor order, and the layers array is read when invoke runs
        // rather than at construction, so slots filled after this task was created are seen.
        return ButtonFactory.applyBackgroundLayers(this.layers, this.button, this.first, second, third, fourth, fifth, this.layered, sixth, seventh, eighth, ninth, tenth);
    }



}
