package app.adapter

internal object PixelParser {
    /**
     * Numbers truncate toward zero (2.7 gives 2) and "2px" gives 2, while null, "2.5px" or "2 px"
     * give 0.
     */
    fun parsePixels(value: Any?): Int {
        // Handle direct number types
        if (value is Number) return value.toInt()

        // Handle string inputs (e.g., "2px")
        return value?.toString()
            ?.replace("px", "") // Strip unit
            ?.toIntOrNull()     // Convert to int (returns null if invalid)
            ?: 0                // Default to 0 if parsing fails
    }
}
