/*
 * Suspend function object returning the Int count that the listener reports for an index within
 * the dispatcher's current session and question.
 */
package app.interaction

import kotlinx.coroutines.CoroutineScope

class IntQueryLambda(val repository: EventDispatcher, val index: Int) :
    suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int =
        repository.onInteractionEventDispatchListener.countByIndex(
            index,
            repository.sessionId,
            repository.sessionScope,
            repository.questionId
        )
}
