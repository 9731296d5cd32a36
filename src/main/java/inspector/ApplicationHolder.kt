/*
 * A static entry point for Java callers that forwards to AppInspector.findApplication and may
 * return null.
 */
package inspector

import android.app.Application
import app.inspector.AppInspector

/**
 * The host's Application, as the inspector resolves it.
 */
object ApplicationHolder {
    @JvmStatic
    fun getApplication(): Application? = AppInspector.findApplication()
}
