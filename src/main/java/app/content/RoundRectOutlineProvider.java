package app.content;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;

import kotlin.collections.ArraysKt;

/**
 * A custom ViewOutlineProvider that clips the view to a rounded rectangle whose corner
 * radius is the maximum of the radii provided at construction.
 */
public final class RoundRectOutlineProvider extends ViewOutlineProvider {
    /**
     * Array of corner radii (in pixels).
     */
    public final float[] radii;

    /**
     * @param radii an array of float values representing corner radii in pixels.
     */
    public RoundRectOutlineProvider(@NonNull float[] radii) {
        super();
        this.radii = radii;
    }

    @Override
    public final void getOutline(@NonNull View view, @NonNull Outline outline) {
        // An empty array gives null and so square corners. The largest radius is used because
        // setRoundRect takes a single radius.
        Float maxRadius = ArraysKt.maxOrNull(this.radii);
        float cornerRadiusPx = maxRadius != null ? maxRadius.floatValue() : 0.0f;
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadiusPx);
    }
}
