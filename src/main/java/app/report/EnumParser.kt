package app.report

/**
 * Parses a [UserSourceType] from its name or string representation.
 */
internal inline fun fromName(value: String?): UserSourceType? {
    if (value.isNullOrEmpty()) return null
    // Accepts either the enum constant name or its toString text.
    return UserSourceType.entries.find { it.name == value || it.toString() == value }
}
