/*
 * Bundles the offered languages, the active language's short name, and the callback that receives
 * a newly chosen language.
 */
package app.menu

import synotor.config.Language

data class LanguageSelection(
    val languages: List<Language>,
    val currentShortName: String,
    val onSelected: (Language) -> Unit,
) {
    override fun toString(): String =
        "WMMenuLanguageSelection(languages=$languages, currentShortName=$currentShortName, onSelected=$onSelected)"
}
