/*
 * Suspend function object that queries the listener by the dispatcher's session id and session
 * scope alone, returning the untyped result.
 */
package app.interaction

import kotlinx.coroutines.CoroutineScope

class SessionCallLambda(val repository: EventDispatcher) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        repository.onInteractionEventDispatchListener.queryBySession(
            repository.sessionId,
            repository.sessionScope
        )
}
