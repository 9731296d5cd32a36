/*
 * Registers the handle's listener in the shared mapper's list and asks it to map or unmap an
 * activity.
 */
package app.inspector

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * One tracker's link to the shared [ViewsMapper] ([watcher]): registering maps the activity's
 * views, unregistering puts the host's own touch listeners back.
 */
class ViewsMapperHandle(private val listener: OverlayListener) {
    val watcher: ViewsMapper get() = shared

    fun register(activity: Activity) {
        // Skips adding when this listener is already present, so repeated starts don't duplicate
        // it.
        if (watcher.mappedViews.none { it.get() === listener }) {
            watcher.mappedViews.add(WeakReference(listener))
        }
        watcher.postMapActivity(activity, true)
    }

    fun unregister(activity: Activity) {
        watcher.scheduleUnmapActivity(activity)
    }

    fun removeListener() {
        // Also prunes entries whose listener has been collected.
        watcher.mappedViews.removeAll { it.get() == null || it.get() === listener }
    }

    companion object {
        /**
         * Created on first use; every handle shares this one ViewsMapper.
         */
        val shared: ViewsMapper by lazy { ViewsMapper() }
    }
}
