/*
 * Supplies the outline Android uses for a view's shadow and outline clipping, with a single corner
 * radius for all four corners.
 */
package app.carousel;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import kotlin.collections.ArraysKt;

import org.jetbrains.annotations.NotNull;

// Like RoundedOutlineProvider, but inset by one pixel on each side.
public final class InsetOutlineProvider extends ViewOutlineProvider {
    public final float[] cornerRadii;

    public InsetOutlineProvider(float[] radii) {
        super();
        this.cornerRadii = radii;
    }

    @Override
    public final void getOutline(@NotNull View view, @NotNull Outline outline) {
        view.getClass();
        outline.getClass();

        // Per-corner values collapse to their maximum; an empty array yields null and therefore
        // square corners.
        Float maxRadius = ArraysKt.maxOrNull(cornerRadii);

        float radius;

        if (maxRadius != null) {
            radius = maxRadius.floatValue();
        } else {
            radius = 0.0F;
        }

        // For a 100 by 40 view, the outline spans (1,1) to (99,39).
        outline.setRoundRect(1, 1, view.getWidth() - 1, view.getHeight() - 1, radius);
    }
}
