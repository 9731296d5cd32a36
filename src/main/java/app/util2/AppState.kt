package app.util2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import util.ReceiverRegistry
import kotlinx.coroutines.flow.MutableStateFlow

object AppState {
    val state = MutableStateFlow<String?>(null)


    /** Exposes the same flow as [state] */
    val mutableState = state

    /**
     * Must be assigned before language2 is read.
     */
    lateinit var appContext: Context
    /**
     * Language code of the first configured locale, such as "en".
     */
    val language2: String get() = lang

    private val lang: String
        get() = appContext.resources.configuration.locales[0].language

    /**
     * Emits the device language into [state] now and on every locale change; [fallback] stands in
     * when the device gives none.
     */
    fun attach(context: Context, fallback: String?) {
        appContext = context.applicationContext
        ReceiverRegistry.appContext = appContext
        if (ReceiverRegistry.receiver == null) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    state.value = lang.ifEmpty { fallback }
                }
            }
            ReceiverRegistry.receiver = receiver
            appContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_LOCALE_CHANGED))
        }
        state.value = lang.ifEmpty { fallback }
    }
}
