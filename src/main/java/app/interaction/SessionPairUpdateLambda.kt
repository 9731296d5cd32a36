/*
 * Suspend function object that writes a key and value into the dispatcher's current session
 * through updateSession, reading the session fields at call time.
 */
package app.interaction

import kotlinx.coroutines.CoroutineScope

class SessionPairUpdateLambda(val repository: EventDispatcher, val key: String, val value: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.onInteractionEventDispatchListener.updateSession(
            repository.sessionId,
            repository.sessionScope,
            key,
            value
        )
    }
}
