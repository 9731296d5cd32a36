/*
 * Suspend function object querying session values; its own questionId parameter is passed in place
 * of the dispatcher's questionId field.
 */
package app.interaction

import kotlinx.coroutines.CoroutineScope

class SessionQueryLambda(val repository: EventDispatcher, val questionId: String) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        repository.onInteractionEventDispatchListener.queryBySessionValue(
            repository.sessionId,
            repository.sessionScope,
            questionId
        )
}
