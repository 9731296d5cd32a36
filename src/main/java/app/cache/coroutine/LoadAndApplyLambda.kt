package app.cache.coroutine

import session.PageLoader
import android.os.Looper
import app.event.DeepLinkCallback
import app.model3.Experience
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Loads the page at [index] and hands it on.
 * Coroutine delegate to [PageLoader.loadAndApply].
 */
internal class LoadAndApplyLambda(
    private val owner: PageLoader,
    private val index: Int,
    private val request: DeepLinkCallback,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val dispatcher = owner.eventDispatcher
        // On the main thread the read runs blocking on the IO dispatcher.
        val prefetchedPage: Experience? = if (Looper.myLooper() == Looper.getMainLooper()) {
            // This blocks the main thread until the read returns.
            runBlocking(Dispatchers.IO) { dispatcher.store.load(index) }
        } else {
            dispatcher.store.load(index)
        }
        // With no stored page for index, nothing is reset and loadAndApply is never called.
        if (prefetchedPage == null) {
            return
        }
        // A page already showing is torn down before the new one applies: its watch job is
        // cancelled and cleared, and the scheduler and state are reset.
        if (owner.isShowing) {
            owner.watchJob?.cancel()
            owner.watchJob = null
            owner.scheduler.reset()
            owner.resetState()
        }
        owner.loadAndApply(index, prefetchedPage, request)
    }
}
