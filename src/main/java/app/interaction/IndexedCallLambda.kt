/*
 * Suspend function object that queries the listener by index, using the dispatcher's session id,
 * session scope and question id.
 */
package app.interaction

import kotlinx.coroutines.CoroutineScope

class IndexedCallLambda(val repository: EventDispatcher, val index: Int) :
    suspend (CoroutineScope) -> Any? {
    /**
     * The scope argument is unused; the result comes back untyped.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? =
        repository.onInteractionEventDispatchListener.queryByIndex(
            index,
            repository.sessionId,
            repository.sessionScope,
            repository.questionId
        )
}
