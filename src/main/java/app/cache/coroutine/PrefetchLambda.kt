/*
 * Suspending block that reports a finished page range: when invoked, it passes pageStart,
 * pageCount and the owner's config to TaskCompletionSender.updateTaskCompleted.
 */
package app.cache.coroutine

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine delegate to [TaskCompletionSender.updateTaskCompleted].
 */
internal class PrefetchLambda(
    private val pageStart: Int,
    private val pageCount: Int,
    private val owner: PageLoader,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TaskCompletionSender
            .updateTaskCompleted(pageStart = pageStart, pageCount = pageCount, config = owner.config)
    }
}
