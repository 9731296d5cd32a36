/*
 * Holds the touch observers in a set-like list and a shared last-touch time.
 */
package app.inspector

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The observers the overlay listener notifies. Copy-on-write, so an observer may unregister while
 * the listener iterates.
 */
class TouchObserverRegistry {
    private val registered = CopyOnWriteArrayList<TouchObserver>()

    fun register(observer: TouchObserver) {
        // Registering an observer twice keeps one entry.
        registered.addIfAbsent(observer)
    }

    fun unregister(observer: TouchObserver) {
        registered.remove(observer)
    }

    fun observers(): Iterable<TouchObserver> = registered

    companion object {
        @JvmField
        var instance: TouchObserverRegistry = TouchObserverRegistry()

        /** Time of the last touch, set before the observers run. */
        @JvmField
        @Volatile
        var lastTouchTime: Long = 0L
    }
}
