/*
 * Ignores the scope it is given and picks the scheduler's current item, or else its current
 * survey. If there is neither, or the kind is 2, it does nothing; otherwise it resets the
 * scheduler and then calls resumePending.
 */
package app.cache.coroutine

import kotlinx.coroutines.CoroutineScope
import session.PageLoader

internal class SyncSuspendLambda(
    private val owner: PageLoader
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val completedItem = owner.scheduler.currentItem
            ?: owner.scheduler.currentSurvey
            ?: return
        if (completedItem.getKind() == 2) return
        owner.scheduler.reset()
        owner.resumePending()
    }
}
