/*
 * Outline provider that BackgroundApplier installs when it clips a ViewGroup target to rounded
 * corners.
 */
package app.carousel;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import kotlin.collections.ArraysKt;

import org.jetbrains.annotations.NotNull;

// Rounded outline using the largest of the given corner radii.
public final class RoundedOutlineProvider extends ViewOutlineProvider {
    public final float[] cornerRadii;

    public RoundedOutlineProvider(float[] cornerRadii) {
        this.cornerRadii = cornerRadii;
    }

    @Override
    public final void getOutline(@NotNull View view, @NotNull Outline outline) {
        view.getClass();
        outline.getClass();

        // Radii {4, 8, 4, 8} give 8 on every corner; an empty array gives 0, a plain rectangle
        // covering the whole view.
        Float maxRadius = ArraysKt.maxOrNull(cornerRadii);

        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), maxRadius != null ? maxRadius.floatValue() : 0f);
    }
}
