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
    private val key: String,
    private val source: String?
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        if (value == null) return

        val sdkConfig = owner.sdkConfig
        // A language arriving for a superseded SDK generation is dropped.
        if (!SynotorCommon.isCurrentGeneration(sdkConfig.value)) return
        // When the language is not accepted, the current session stays running.
        if (!SynotorCommon.selectLanguage(value)) return

        SynotorCommon.currentSession?.stop(clear = false)
        SynotorCommon.currentSession = null
        val expected = SynotorCommon.buildLocalizedDataFileUrl(key, value)

        // A negative capping is passed on as null.
        val capping = settings?.appConfig?.capping?.takeIf { it >= 0 }
        SynotorCommon.applyDataFile(sdkConfig.value, expected, capping, source)
    }
}
