/*
 * A broadcast receiver that reacts only to ACTION_CONFIGURATION_CHANGED, and then asks
 * BroadcastManager to dispatch whatever is pending under the SDK's configuration-changed key.
 */
package app.util2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.broadcast.BroadcastManager

/**
 * Hands the system's configuration change (rotation, locale, dark mode) on to the SDK's own
 * listeners as "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED".
 */
class ConfigChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action falls through and is ignored.
        if (intent?.action == Intent.ACTION_CONFIGURATION_CHANGED) {
            BroadcastManager.dispatchPending("synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED")
        }
    }
}
