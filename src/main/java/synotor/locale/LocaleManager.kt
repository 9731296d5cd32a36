/*
 * Drives startup from remote settings. initialize fetches settings, copies account fields into the
 * session config and event manager, then loads the settings config and hands it to applyLocale.
 * That step may stop the SDK for a disabled environment or defer to an overlay prompt. It then
 * picks a data file from a saved language, from locale detection, or as given. Every asynchronous
 * step checks generation with SynotorCommon first, so callbacks from a superseded start do
 * nothing.
 */
package synotor.locale

import app.cache.SessionInfo
import app.inspector.AppInspector
import app.interaction.LanguageKey
import app.logging.SdkLogger
import app.report.EventManager
import app.util2.AppState
import sdk.config.SelectorMethod
import synotor.config.SettingsConfig
import synotor.config.SettingsFetchResult
import synotor.config.SettingsLoader
import synotor.core.IntWrapper
import synotor.core.SynotorCommon
import sdk.core.formatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

internal class LocaleManager(
    private val config: SessionInfo,
    val generation: IntWrapper
) {
    /**
     * Holds the detection collector; each new detect start cancels the previous one, so only one
     * LocaleEmitter is collecting at a time.
     */
    internal var job: Job? = null

    fun applySettings(settings: SettingsFetchResult) {
        applySettingsAccount(settings.eventServer, settings)
    }

    fun initialize(
        settingsUrl: String,
        environment: String,
        overlay: ((JSONObject?, (Boolean) -> Unit) -> Unit)? = null
    ) {
        SettingsLoader.fetchConfig({ settings ->
            if (settings == null) return@fetchConfig
            if (!SynotorCommon.isCurrentGeneration(generation.value)) return@fetchConfig

            try {
                applySettings(settings)

                val configUrl = settings.configUrl
                val dataFileUrl = settings.dataFileUrl
                val themeFileUrl = settings.themeFileUrl
                // Without both URLs the overlay still gets one call, with null JSON and a callback
                // that ignores its answer, and setup ends here.
                if (configUrl == null || dataFileUrl == null) {
                    overlay?.invoke(null) { _ -> }
                    return@fetchConfig
                }

                SynotorCommon.loadSettingsConfig(generation.value, configUrl) { settingsConfig ->
                    applyLocale(
                        settingsConfig,
                        environment,
                        dataFileUrl,
                        themeFileUrl,
                        overlay
                    )
                }
            } catch (e: Exception) {
                SdkLogger.error(e.formatMessage(StringBuilder("Failed to initialize Guidepost SDK with settings: ")))
            }
        }, settingsUrl)
    }

    private fun applyLocale(
        settings: SettingsConfig?,
        environment: String,
        dataFileUrl: String,
        themeFileUrl: String?,
        overlay: ((JSONObject?, (Boolean) -> Unit) -> Unit)? = null
    ) {
        if (!SynotorCommon.isCurrentGeneration(generation.value)) return

        // The root locale keeps lowercasing independent of the device language, so "PROD" always
        // matches the key "prod".
        val normalizedEnvironment = environment.lowercase(Locale.ROOT)
        // Only an explicit false disables; missing settings, a missing environment or a null flag
        // continue normally.
        if (settings?.environments?.get(normalizedEnvironment)?.sdkEnabled == false) {
            // compareAndSet makes SynotorCommon.stop run once even if several callbacks reach here.
            if (!SynotorCommon.initialized.compareAndSet(true, false)) return
            SynotorCommon.stop()
            return
        }

        config.settingsConfig = settings
        runOrPrompt(settings, overlay) {
            startLocaleWatch(settings, dataFileUrl, themeFileUrl)
        }
    }

    private fun startLocaleWatch(
        settings: SettingsConfig?,
        dataFileUrl: String,
        themeFileUrl: String?
    ) {
        val dataFile = run {
            val savedLang = SynotorCommon.getSettingsStore()
                .get(LanguageKey.SELECTED_LANGUAGE)
            // A saved language is reused only if it matches a shortName in the session's
            // languages.
            if (!savedLang.isNullOrEmpty() &&
                SynotorCommon.getSessionState().languages.any { it.shortName == savedLang }) {
                SynotorCommon.selectLanguage(savedLang)
                SynotorCommon.buildLocalizedDataFileUrl(dataFileUrl, savedLang)
            } else {
                val context = AppInspector.getInstance().currentContext
                val selector = settings?.languageSelector

                // Detection needs both the detect method and a live context; otherwise the given
                // URL is used once and nothing watches for language changes.
                if (selector?.method == SelectorMethod.detect && context != null) {
                    val fallback = selector.defaultLanguage
                    AppState.attach(context, fallback)

                    val previous = job
                    previous?.cancel()
                    job = CoroutineScope(Dispatchers.Main).launch {
                        AppState.state.collect(LocaleEmitter(this@LocaleManager, settings, dataFileUrl, themeFileUrl))
                    }
                }
                // With detection active, the unlocalized file is applied now, and LocaleEmitter
                // applies localized files as languages arrive.
                dataFileUrl
            }
        }

        // Negative capping becomes null: -1 gives null, and 5 stays 5.
        val capping = settings?.appConfig?.capping?.takeIf { it >= 0 }
        SynotorCommon.applyDataFile(generation.value, dataFile, capping, themeFileUrl)
    }

    private fun applySettingsAccount(
        eventServer: String?,
        settings: SettingsFetchResult
    ) {
        // The event endpoint is set and enabled only when a server is given; otherwise
        // EventManager keeps its previous state.
        if (eventServer != null) {
            EventManager.eventUrl = eventServer + "/event/postEvent"
            EventManager.ready = true
        }
        config.languages = settings.languages
        config.environmentId = settings.environmentId
        config.playerApiServer = settings.playerApiServer
        config.playerServer = settings.playerServer
        config.locale = settings.accountId
        SynotorCommon.defaultDataFileUrl = settings.dataFileUrl
        // Runs after the config fields and the default data file URL are set.
        SynotorCommon.fetchLaunchData()
    }

    companion object {
        /**
         * Skips the prompt when there is no overlay or no power-mode JSON. Otherwise the overlay
         * decides: false continues setup, and true leaves it unstarted.
         */
        private fun runOrPrompt(
            settings: SettingsConfig?,
            overlay: ((JSONObject?, (Boolean) -> Unit) -> Unit)?,
            onContinue: () -> Unit
        ) {
            val powerModeJson = settings?.getPowerModeJson()
            if (overlay == null || powerModeJson == null) {
                onContinue()
                return
            }

            // Only the first answer counts; later invocations of the callback return at once, so
            // setup cannot start twice.
            var resolved = false
            overlay(powerModeJson) { shouldOpenDashboard ->
                if (resolved) return@overlay
                resolved = true
                if (!shouldOpenDashboard) {
                    onContinue()
                }
            }
        }
    }
}
