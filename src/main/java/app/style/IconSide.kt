package app.style

/**
 * Side of the text an icon is drawn on (JSON "direction").
 */
enum class IconSide { Left, Right }
