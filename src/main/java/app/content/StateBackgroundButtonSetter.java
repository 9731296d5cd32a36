/*
 * Image-load callback that builds a normal and a pressed background from one loaded image and
 * installs them on a button as a pressed-state StateListDrawable. Each state picks its drawable by
 * the same rule: its primary string decides whether the image is used at all, useLayers decides
 * whether the tiled image is stacked over that state's GradientDrawable, and the other five
 * strings configure TiledBackgroundDrawable. The final swap onto the button is posted to the
 * button's message queue.
 */
package app.content;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

import androidx.annotation.Nullable;

import app.carousel.TiledBackgroundDrawable;
import app.image.BackgroundRenderer;
import app.image.LoadedImage;

/**
 * Sets a state-dependent background on a button once its image has loaded.
 * It encapsulates the normal &amp; pressed background drawables and their tiling parameters.
 */
public final class StateBackgroundButtonSetter implements BackgroundRenderer {
    /**
     * Only checked for null: a non-null value makes the normal state use the loaded image, and a
     * null one keeps normalBackground alone.
     */
    public final String normalPrimary;
    /**
     * This and the next four are passed unchanged to TiledBackgroundDrawable for the normal state.
     */
    public final String normalSecondary;
    public final String normalTertiary;
    public final String normalQuaternary;
    public final String normalQuinary;
    public final String normalSenary;
    /**
     * Shared by both states: true puts the clipped tile over the state's gradient in a
     * LayerDrawable, and false uses the tile by itself.
     */
    public final boolean useLayers;
    /**
     * Fallback when normalPrimary is null, and bottom layer when useLayers is true.
     */
    public final GradientDrawable normalBackground;
    /**
     * Same role as normalPrimary, and the five strings after it match the normal ones, but for the
     * pressed state.
     */
    public final String pressedPrimary;
    public final String pressedSecondary;
    public final String pressedTertiary;
    public final String pressedQuaternary;
    public final String pressedQuinary;
    public final String pressedSenary;
    /**
     * Fallback and bottom layer for the pressed state.
     */
    public final GradientDrawable pressedBackground;
    /**
     * Target view, which also provides the queue that the final background change is posted to.
     */
    public final Button button;

    public StateBackgroundButtonSetter(String normalPrimary, String normalSecondary, String normalTertiary,
                                       String normalQuaternary, String normalQuinary, String normalSenary, boolean useLayers,
                                       GradientDrawable normalBackground,
                                       String pressedPrimary, String pressedSecondary, String pressedTertiary,
                                       String pressedQuaternary, String pressedQuinary, String pressedSenary,
                                       GradientDrawable pressedBackground,
                                       Button button) {
        this.normalPrimary = normalPrimary;
        this.normalSecondary = normalSecondary;
        this.normalTertiary = normalTertiary;
        this.normalQuaternary = normalQuaternary;
        this.normalQuinary = normalQuinary;
        this.normalSenary = normalSenary;
        this.useLayers = useLayers;
        this.normalBackground = normalBackground;
        this.pressedPrimary = pressedPrimary;
        this.pressedSecondary = pressedSecondary;
        this.pressedTertiary = pressedTertiary;
        this.pressedQuaternary = pressedQuaternary;
        this.pressedQuinary = pressedQuinary;
        this.pressedSenary = pressedSenary;
        this.pressedBackground = pressedBackground;
        this.button = button;
    }

    @Override
    public final void onImageLoaded(@Nullable LoadedImage result) {
        // With no image, neither state is rebuilt and the button keeps its current background.
        if (result == null) {
            return; // no image -> do nothing
        }

        // Build tiled drawables as needed
        final Drawable normalDrawable =
                normalPrimary != null ? (useLayers
                        ? new LayerDrawable(new Drawable[]{
                        normalBackground,
                        new PercentClipDrawable(new TiledBackgroundDrawable(result, normalSecondary, normalTertiary, normalQuaternary, normalQuinary, normalSenary))
                })
                        : new TiledBackgroundDrawable(result, normalSecondary, normalTertiary, normalQuaternary, normalQuinary, normalSenary))
                        : normalBackground;

        // Built by the same rule as normalDrawable; for example, pressedPrimary non-null with
        // useLayers false yields a bare TiledBackgroundDrawable with no gradient behind it.
        final Drawable pressedDrawable =
                pressedPrimary != null ? (useLayers
                        ? new LayerDrawable(new Drawable[]{
                        pressedBackground,
                        new PercentClipDrawable(new TiledBackgroundDrawable(result, pressedSecondary, pressedTertiary, pressedQuaternary, pressedQuinary, pressedSenary))
                })
                        : new TiledBackgroundDrawable(result, pressedSecondary, pressedTertiary, pressedQuaternary, pressedQuinary, pressedSenary))
                        : pressedBackground;

        // Set via the button's message queue
        button.post(() -> applyStateBackground(button, pressedDrawable, normalDrawable));
    }

    /**
     * The pressed entry must be added before the empty state set: StateListDrawable picks the
     * first entry that matches, and an empty set matches every state, so reversing them would hide
     * the pressed drawable.
     */
    public static final void applyStateBackground(Button button, Drawable pressed, Drawable normal) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[0], normal);
        button.setBackground(drawable);
        // Reapplies the button's current state so the new StateListDrawable shows the matching
        // entry.
        button.refreshDrawableState();
    }
}
