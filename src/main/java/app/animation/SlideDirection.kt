package app.animation

/**
 * Direction of a slide animation; the order is relied on by AnimationUtils (ordinals 0..3).
 */
enum class SlideDirection { LEFT, TOP, RIGHT, BOTTOM, AUTO }
