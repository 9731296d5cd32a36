/*
 * Lists the four swipe directions a trigger can name, plus a catch-all.
 */
package app.condition

/**
 * Direction of a swipe trigger; ANY accepts every direction.
 */
enum class SwipeDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT,
    ANY
}
