/*
 * Each non-null language code from the collected flow must pass the manager's generation check and
 * be accepted by SynotorCommon.selectLanguage. Only then is the running session stopped without
 * clearing and the localized data file applied.
 */
package synotor.locale

import synotor.config.SettingsConfig
import synotor.core.SynotorCommon
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reloads the data file for every language emitted by the detected-locale flow.
 */
internal class LocaleEmitter(
    private val owner: LocaleManager,
    private val settings: SettingsConfig?,
    private val dataFileUrl: String,
    private val themeFileUrl: String?
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        if (value == null) return

        val generation = owner.generation
        if (!SynotorCommon.isCurrentGeneration(generation.value)) return
        if (!SynotorCommon.selectLanguage(value)) return

        SynotorCommon.currentSession?.stop(clear = false)
        SynotorCommon.currentSession = null
        val localizedDataFileUrl = SynotorCommon.buildLocalizedDataFileUrl(dataFileUrl, value)

        // Negative capping values become null, while 0 and above pass through.
        val capping = settings?.appConfig?.capping?.takeIf { it >= 0 }
        SynotorCommon.applyDataFile(generation.value, localizedDataFileUrl, capping, themeFileUrl)
    }
}
