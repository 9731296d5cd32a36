package app.style

/**
 * Horizontal reference of a position style (JSON "hReference").
 */
enum class HorizontalAlign { Left, Center, Right }
