/*
 * Forwards presented, dismissed and action notifications for an experience to the one listener
 * held in listenerRef. Each notify method returns silently when no listener is set or no factory
 * can be obtained. The item info is built on the caller's thread, and the listener runs on the
 * main thread. A callback that throws is logged rather than passed on.
 */
package app.synotor.info

import android.os.Handler
import android.os.Looper
import app.action3.SynoTorAction
import app.cache.SessionInfo
import app.interaction.EventDispatcher
import app.logging.SdkLogger
import app.model3.Experience
import com.synotor.api.info.WMItemInfoListener
import com.synotor.common.di.WMDI
import java.util.concurrent.atomic.AtomicReference

internal object ItemInfoNotifier {
    /**
     * Caches the factory once the DI container can supply one; it is volatile so every thread sees
     * the cached value.
     */
    @Volatile
    @JvmField var service: WMItemInfoFactory? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    val listenerRef = AtomicReference<WMItemInfoListener?>(null)

    @JvmStatic
    fun notifyPresented(experience: Experience) {
        val listener = listenerRef.get() ?: return
        val factory = getService() ?: return
        val info = factory.createItemInfo(experience, null)
        runOnMainThread {
            listener.onItemPresented(info)
        }
    }

    @JvmStatic
    fun notifyDismissed(experience: Experience, action: SynoTorAction?) {
        val listener = listenerRef.get() ?: return
        val factory = getService() ?: return
        // A dismissal reports the action's type when an action is given, and null otherwise.
        val info = factory.createItemInfo(experience, action?.type)
        runOnMainThread {
            listener.onItemDismissed(info)
        }
    }

    @JvmStatic
    fun notifyAction(experience: Experience, action: SynoTorAction) {
        val listener = listenerRef.get() ?: return
        val factory = getService() ?: return
        val info = factory.createItemInfo(experience, action.type)
        runOnMainThread {
            listener.onItemAction(info, action.params)
        }
    }

    private fun getService(): WMItemInfoFactory? {
        // Returns null while the DI container is not available, so notifications sent before then
        // are dropped.
        return service ?: WMDI.getOrNull()?.let { koin ->
            WMItemInfoFactory(
                koin.get<SessionInfo>(),
                koin.get<EventDispatcher>()
            ).also { service = it }
        }
    }

    private fun runOnMainThread(block: () -> Unit) {
        // On the main thread the callback runs synchronously; from any other thread it is posted
        // to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runSafely(block)
        } else {
            mainHandler.post { runSafely(block) }
        }
    }

    private fun runSafely(block: () -> Unit) {
        runCatching(block).onFailure { error ->
            SdkLogger.error("WMItemInfoNotifier callback failed: " + error.message)
        }
    }
}
