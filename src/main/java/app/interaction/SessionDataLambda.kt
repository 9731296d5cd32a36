/*
 * Suspend function object that submits a value under a LanguageKey's id, tagged with the
 * dispatcher's current session id, session scope and question id.
 */
package app.interaction

import kotlinx.coroutines.CoroutineScope

class SessionDataLambda(val repository: EventDispatcher, val data: LanguageKey, val value: String): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.onInteractionEventDispatchListener.submitSessionData(
            data.id,
            value,
            repository.sessionId,
            repository.sessionScope,
            repository.questionId
        )
    }

}
