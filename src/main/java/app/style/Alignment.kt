package app.style

/**
 * Text alignment of a font style ("left", "center", "right").
 */
enum class Alignment { Left, Center, Right }
