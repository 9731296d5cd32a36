/*
 * Builds ObjectAnimators that show or hide views, either by fading alpha or by sliding translation
 * with an optional fade. createAnimator picks the kind from the config's style and, for slides,
 * resolves AUTO directions against the window size. Tooltips slide a short fixed distance with a
 * fade, while other views slide the full window width or height. Animators are returned unstarted.
 */
package app.animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import kotlin.NoWhenBranchMatchedException;

import app.overlay.ConfirmOverlayView;
import app.overlay.PromotionOverlayView;
import app.overlay.SpotlightOverlayView;
import app.tooltip.TooltipView;
import app.util2.PopupRoots;

public abstract class AnimationUtils {
    public static final ObjectAnimator createAnimator(@Nullable View view, @Nullable AnimationConfig config, boolean show) {
        // A null view gives a null animator, as does the no-animation style, so callers must
        // handle null.
        if (view == null)
            return null;
        // A null config falls back to a new AnimationConfig, which means LEFT and FADE.
        if (config == null)
            config = new AnimationConfig();
        // Switches on ordinal, so it depends on AnimationStyle's declaration order: the first
        // constant gives no animator, the second fades and the third slides.
        switch (config.style.ordinal()) {
        case 0:
            return null; // No animator.

        case 1:
            return show ? fadeIn(view) : fadeOut(view);

        case 2:
            if (view instanceof TooltipView) {
                // Tooltips slide a fixed distance and fade; AUTO means from the top.
                SlideDirection tooltipDirection = config.direction;
                if (tooltipDirection == SlideDirection.AUTO)
                    tooltipDirection = SlideDirection.TOP;
                // Tooltips show in 250 ms and hide in 200 ms, moving 100 along the direction while
                // fading.
                return show ? createSlideInAnimator(view, tooltipDirection, 250L, 100.0f, true) : createSlideOutAnimator(view, tooltipDirection, 200L, 100.0f, true);
            }
            // Other views slide the whole window size along the axis, taking 300 ms to show and
            // 250 ms to hide; AUTO is resolved per view.
            return show ? slideIn(view, resolveDirection(view, config.direction), 300L) : slideOut(view, resolveDirection(view, config.direction), 250L);

        default:
            throw new NoWhenBranchMatchedException();
        }
    }



    @NonNull
    public static SlideDirection resolveDirection(@NonNull View view, SlideDirection direction) {
        // AUTO picks a vertical slide when the view leaves less spare width than spare height.
        // Take a 1000x300 view in a 1080x1920 window: spare width is 80 and spare height is 1620,
        // so it slides vertically. With y = 1200, which is past the 960 midpoint, the result is
        // BOTTOM. An unmeasured view with zero width or height goes LEFT.
        if (direction == SlideDirection.AUTO) {
            Point windowSize = PopupRoots.getWindowSize();
            if ((view.getWidth() > 0) && (view.getHeight() > 0) && ((windowSize.x - view.getWidth()) < (windowSize.y - view.getHeight()))) {
                if (view.getY() > (windowSize.y / 2))
                    return SlideDirection.BOTTOM;
                else
                    return SlideDirection.TOP;
            } else {
                return SlideDirection.LEFT;
            }
        } else {
            return direction; // Absolute direction.
        }
    }



    @Nullable private static ObjectAnimator fadeIn(@NonNull View view) {
        final PropertyValuesHolder propertyValuesHolder = PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, propertyValuesHolder);
        // Overlay views supply their own fade-in duration; any other view fades in over 200 ms.
        final long duration =
                (view instanceof SpotlightOverlayView) ? ((SpotlightOverlayView) view).getAnimationDuration() :
                        (view instanceof PromotionOverlayView) ? ((PromotionOverlayView) view).getAnimationDuration() :
                                (view instanceof ConfirmOverlayView) ? ((ConfirmOverlayView) view).getAnimationDuration() :
                                        200L; // Default.
        animator.setDuration(duration);
        animator.setInterpolator(new LinearOutSlowInInterpolator());
        return animator;
    }



    @Nullable private static ObjectAnimator fadeOut(@NonNull View view) {
        final PropertyValuesHolder propertyValuesHolder = PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, propertyValuesHolder);
        // Fade-out uses a fixed 100 ms for every view type, unlike fadeIn.
        final long duration = 100L;
        animator.setDuration(duration);
        animator.setInterpolator(new FastOutLinearInInterpolator());
        return animator;
    }



    @Nullable private static ObjectAnimator slideOut(@NonNull View view, @NonNull SlideDirection direction, long duration) {
        // Slide across the whole window along the direction's axis.
        final Point windowSize = PopupRoots.getWindowSize();
        // Horizontal directions travel the window width; every other direction travels the height.
        final float amount = (direction == SlideDirection.LEFT) || (direction == SlideDirection.RIGHT) ? windowSize.x : windowSize.y;
        return createSlideOutAnimator(view, direction, duration, amount, false);
    }



    @Nullable private static ObjectAnimator slideIn(@NonNull View view, @NonNull SlideDirection direction, long duration) {
        // Slide across the whole window along the direction's axis.
        final Point windowSize = PopupRoots.getWindowSize();
        final float amount = (direction == SlideDirection.LEFT) || (direction == SlideDirection.RIGHT) ? windowSize.x : windowSize.y;
        return createSlideInAnimator(view, direction, duration, amount, false);
    }



    @Nullable public static ObjectAnimator createSlideOutAnimator(@NonNull View view, SlideDirection direction, long duration, float distance, boolean fade) {
        final PropertyValuesHolder slideProperty;
        // Case labels rely on SlideDirection's declaration order. Any ordinal outside the four
        // cases slides along X toward positive values.
        switch (direction.ordinal()) {
        case 0: // Slide left.
            // Exits start from translation 0, not the current translation. For example, LEFT with
            // a distance of 1080 moves from 0 to -1080.
            slideProperty = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0.0f, -distance);
            break;
        case 1: // Slide up.
            slideProperty = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0.0f, -distance);
            break;
        case 3: // Slide down.
            slideProperty = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0.0f, distance);
            break;
        case 2: // Slide right.
            slideProperty = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0.0f, distance);
            break;
        default:
            slideProperty = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0.0f, distance);
            break;
        }
        final ObjectAnimator animator;
        if (fade) {
            final PropertyValuesHolder fadeProperty = PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.0f);
            animator = ObjectAnimator.ofPropertyValuesHolder(view, slideProperty, fadeProperty);
        } else {
            animator = ObjectAnimator.ofPropertyValuesHolder(view, slideProperty);
        }
        animator.setDuration(duration);
        animator.setInterpolator(new FastOutLinearInInterpolator());
        return animator;
    }



    @Nullable public static ObjectAnimator createSlideInAnimator(@NonNull View view, SlideDirection direction, long duration, float distance, boolean fade) {
        final PropertyValuesHolder slideProperty;
        switch (direction.ordinal()) {
        case 0: // Slide left.
            // Entry starts offset by distance and ends at the view's current translation, so a
            // view that is already translated settles back where it was. For example, LEFT with a
            // distance of 100 and translationX 0 goes from -100 to 0.
            slideProperty = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -distance, view.getTranslationX());
            break;
        case 1: // Slide up.
            slideProperty = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -distance, view.getTranslationY());
            break;
        case 3: // Slide down.
            slideProperty = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, distance, view.getTranslationY());
            break;
        case 2: // Slide right.
            slideProperty = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, distance, view.getTranslationX());
            break;
        default:
            slideProperty = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, distance, view.getTranslationX());
            break;
        }
        final ObjectAnimator animator;
        if (fade) {
            // Alpha runs from 0 to 1 in the same animator as the slide, so both share its duration
            // and decelerating interpolator.
            final PropertyValuesHolder fadeProperty = PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f, 1.0f);
            animator = ObjectAnimator.ofPropertyValuesHolder(view, slideProperty, fadeProperty);
        } else {
            animator = ObjectAnimator.ofPropertyValuesHolder(view, slideProperty);
        }

        animator.setDuration(duration);
        animator.setInterpolator(new LinearOutSlowInInterpolator());
        return animator;
    }
}
