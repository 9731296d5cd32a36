package app.animation

/**
 * Kind of show/hide animation; AnimationUtils switches on the ordinal (0 none, 1 fade, 2 slide).
 */
enum class AnimationStyle { NONE, FADE, SLIDE }
