package synotor.locale

import synotor.config.SettingsConfig
import sdk.core.SdkCommon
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
        if (!SdkCommon.isCurrentGeneration(sdkConfig.value)) return
        // When the language is not accepted, the current session stays running.
        if (!SdkCommon.selectLanguage(value)) return

        SdkCommon.currentSession?.stop(clear = false)
        SdkCommon.currentSession = null
        val expected = SdkCommon.buildLocaleName(key, value)

        // A negative capping is passed on as null.
        val capping = settings?.appConfig?.capping?.takeIf { it >= 0 }
        SdkCommon.loadDataFile(sdkConfig.value, expected, capping, source)
    }
}
