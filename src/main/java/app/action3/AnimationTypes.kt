/*
 * Gson maps the lowercase JSON strings of an animation's type and direction to these constants by
 * their SerializedName values, so "slide" gives Slide.
 */
package app.action3

import com.google.gson.annotations.SerializedName

/**
 * Animation type of an "Animation" in/out info (JSON "type").
 */
enum class AnimationType {
    @SerializedName("none") None,
    @SerializedName("fade") Fade,
    @SerializedName("slide") Slide,
}

/**
 * Animation direction of an "Animation" in/out info (JSON "direction").
 */
enum class AnimationDirection {
    /**
     * JSON "left", "top", "right" and "bottom" map to these long constant names, and Gson writes
     * them back the same way.
     */
    @SerializedName("left") WMViewAnimationDirectionLeft,
    @SerializedName("top") WMViewAnimationDirectionTop,
    @SerializedName("right") WMViewAnimationDirectionRight,
    @SerializedName("bottom") WMViewAnimationDirectionBottom,
}
