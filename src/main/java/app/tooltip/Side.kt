package app.tooltip

/**
 * Side of the target a tooltip bubble is placed on.
 */
enum class Side { Top, Bottom, Left, Right }
