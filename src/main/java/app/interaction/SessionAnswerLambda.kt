/*
 * Suspend function object that records an answer string against the dispatcher's current session
 * through updateSession.
 */
package app.interaction

import kotlinx.coroutines.CoroutineScope

class SessionAnswerLambda(val repository: EventDispatcher, val answer: String) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The fourth argument is always null here, where the key and value update passes a value.
        repository.onInteractionEventDispatchListener.updateSession(
            repository.sessionId,
            repository.sessionScope,
            answer,
            null
        )
    }
}
