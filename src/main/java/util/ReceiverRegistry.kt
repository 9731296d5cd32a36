/*
 * Shares one broadcast receiver and the application context process-wide, through a single object.
 */
package util

import android.content.BroadcastReceiver
import android.content.Context

/**
 * The locale-change receiver registered by AppState.attach, kept so stop() can unregister it.
 */
object ReceiverRegistry {
    var receiver: BroadcastReceiver? = null
    lateinit var appContext: Context
}
