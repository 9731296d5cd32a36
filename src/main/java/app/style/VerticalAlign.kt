package app.style

/**
 * Vertical reference of a position style (JSON "vReference").
 */
enum class VerticalAlign { Top, Middle, Bottom }
