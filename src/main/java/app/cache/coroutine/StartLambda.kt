/*
 * Suspending block whose invocation calls start on its PageLoader owner and returns once that call
 * finishes.
 */
package app.cache.coroutine

import session.PageLoader
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine delegate to [PageLoader.start].
 */
internal class StartLambda(
    private val owner: PageLoader,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.start()
    }
}
