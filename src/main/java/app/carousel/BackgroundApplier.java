/*
 * Installs a freshly loaded image as a view's background through the BackgroundRenderer callback.
 * The constructor captures everything onImageLoaded needs: the texts and URLs handed to
 * TiledBackgroundDrawable, an optional base drawable to put underneath, the target view, an alpha,
 * and the corner radii used when clipping is requested. Nothing changes on the target until
 * onImageLoaded receives a non-null image.
 */
package app.carousel;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;

import app.image.BackgroundRenderer;
import app.image.LoadedImage;

import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BackgroundApplier implements BackgroundRenderer {

    @Nullable
    public final String titleText;

    @Nullable
    public final String messageText;

    @Nullable
    public final String buttonText;

    @NotNull
    public final String linkUrl;
    @NotNull
    public final String iconUrl;
    @Nullable
    public final Drawable background;
    public final boolean clipToOutline;
    @NotNull
    public final View target;
    /**
     * Only the largest value takes effect, because RoundedOutlineProvider collapses the radii to
     * one; the radii matter only when clipToOutline is true.
     */
    public final float[] cornerRadii;

    /**
     * Scaled by 255 and clamped, so values outside 0 to 1 end up fully transparent or fully
     * opaque.
     */
    public final float alpha;

    public BackgroundApplier(
            @Nullable String titleText,
            @Nullable String messageText,
            @Nullable String buttonText,
            @NotNull String linkUrl,
            @NotNull String iconUrl,
            @Nullable Drawable background,
            boolean clipToOutline,
            @NotNull View target,
            @NotNull float[] cornerRadii,
            float alpha
    ) {

        this.titleText = titleText;

        this.messageText = messageText;

        this.buttonText = buttonText;

        this.linkUrl = linkUrl;
        this.iconUrl = iconUrl;
        this.background = background;
        this.clipToOutline = clipToOutline;
        this.target = target;
        this.cornerRadii = cornerRadii;
        this.alpha = alpha;
    }

    @Override
    public final void onImageLoaded(@Nullable LoadedImage image) {

        // A null image leaves the target's current background untouched.
        if (image == null) return;

        TiledBackgroundDrawable drawable =
                new TiledBackgroundDrawable(
                        image,
                        titleText,
                        messageText,
                        buttonText,
                        linkUrl,
                        iconUrl
                );

        Drawable lastDrawable = drawable;

        // Worked example: alpha 0.5 gives (int) 127.5 = 127, alpha 1.2 gives 306 clamped to 255,
        // and a negative alpha clamps to 0. Alpha is set on the tiled drawable only, so the base
        // background keeps its own opacity.
        drawable.setAlpha(
                RangesKt.coerceIn(
                        (int) (alpha * 255.0F),
                        0,
                        255
                )
        );

        Drawable backgroundDrawable = background;

        // The image is layered on top of the existing background, if any.
        if (backgroundDrawable != null) {

            Drawable[] drawables = new Drawable[2];

            drawables[0] = backgroundDrawable;
            drawables[1] = lastDrawable;

            lastDrawable = new LayerDrawable(drawables);
        }

        if (clipToOutline) {

            View targetView = target;

            // Clipping is applied only when the target is a ViewGroup; a plain View gets no
            // rounded outline even with clipToOutline set.
            if (targetView instanceof ViewGroup) {

                ((ViewGroup) targetView)
                        .setClipToOutline(true);

                ((ViewGroup) target)
                        .setOutlineProvider(
                                new RoundedOutlineProvider(cornerRadii)
                        );
            }
        }

        // Either the bare tiled drawable or the two-layer stack, whichever was built above,
        // replaces any previous background.
        target.setBackground(lastDrawable);
    }
}
