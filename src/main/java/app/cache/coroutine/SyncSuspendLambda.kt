package app.cache.coroutine

import kotlinx.coroutines.CoroutineScope

internal class SyncSuspendLambda(
    private val owner: RuleBasedEventManager
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // currentItem wins over currentSurvey; with neither, the scheduler is left alone.
        val completedItem = owner.scheduler.currentItem
            ?: owner.scheduler.currentSurvey
            ?: return
        if (completedItem.kind == 2) return
        // Reset runs before resumePending, never after.
        owner.scheduler.reset()
        owner.resumePending()
    }
}
