/*
 * Suspend function object that checks a value against an index within the dispatcher's current
 * session and question, returning checkByIndex's Boolean.
 */
package app.interaction

import kotlinx.coroutines.CoroutineScope

class BooleanQueryLambda(val repository: EventDispatcher, val index: Int, val value: String) : suspend (CoroutineScope) -> Boolean {
    /**
     * Session and question fields are read on each call, so changes made after construction are
     * seen.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        repository.onInteractionEventDispatchListener.checkByIndex(
            index,
            repository.sessionId,
            repository.sessionScope,
            repository.questionId,
            value
        )
}
