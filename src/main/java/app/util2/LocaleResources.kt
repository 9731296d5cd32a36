/*
 * Gives back Resources for the session's language, not the device's, and reuses the last one built
 * while that language stays the same.
 */
package app.util2

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale
import synotor.core.SynotorCommon

internal object LocaleResources {
    @Volatile var cachedResources: Resources? = null
    @Volatile var lastLocale: String? = null

    @JvmStatic
    fun getLocalizedResources(base: Context): Resources {
        // Underscores become hyphens for Locale.forLanguageTag, so "pt_BR" becomes "pt-BR". Any
        // lookup failure or empty name falls back to "en".
        val lang =
            runCatching { SynotorCommon.getSessionState().currentLanguage.shortName }
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?.replace('_', '-')
                ?: "en"
        // The cache key is the language alone, so a call with a different base context still
        // receives the cached resources.
        cachedResources?.let {
            if (lastLocale == lang) return it
        }
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(lang))
        val localizedResources = base.createConfigurationContext(config).resources
        lastLocale = lang
        cachedResources = localizedResources
        return localizedResources
    }
}
