package app.util2

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

object AppState {
    val state = MutableStateFlow<Any?>(null)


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

    var elementsManager : DrawableLoader? = null

    private val lang: String
        get() = appContext.resources.configuration.locales[0].language
}
