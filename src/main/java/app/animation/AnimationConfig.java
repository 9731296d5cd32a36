/*
 * Default settings with final values: LEFT direction and FADE style.
 */
package app.animation;

public final class AnimationConfig {
    public final SlideDirection direction = SlideDirection.LEFT;
    public final AnimationStyle style = AnimationStyle.FADE;
}
