/*
 * Runs the per-activity setup steps in a fixed order: settings watcher, then overlay, then view
 * mapping.
 */
package app.inspector

import android.app.Activity

/**
 * Follows the activity in front: when one starts, its decor is watched, the touch overlay is
 * attached and its views are mapped. [enabled] is switched off while the inspector stops.
 */
class ActivityTracker {
    var enabled = false
    val components = OverlayListener(this)

    fun onActivityStarting(activity: Activity) {
        // While disabled a started activity gets no watcher, overlay or mapping.
        if (!enabled) return
        components.settings.onActivityStarting(activity)
        components.overlay.attach(activity)
        components.mapper.register(activity)
    }
}
