/*
 * Clears the inspector's weak activity reference when that same activity is destroyed.
 */
package app.inspector

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Drops the inspector's references to a destroyed activity.
 */
object ActivityReferences {
    @JvmStatic
    fun clearActivityReferences(activity: Activity) {
        // With no inspector instance there is nothing to clear.
        val inspector = AppInspector.instance ?: return
        // Identity check: a reference that already points at a newer activity is left alone.
        if (inspector.activityRef.get() === activity) {
            inspector.activityRef = WeakReference(null)
        }
    }
}
