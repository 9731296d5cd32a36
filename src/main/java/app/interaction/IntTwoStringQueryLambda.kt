/*
 * Suspend function object that asks the listener for an Int count keyed by an index, the current
 * session and question, and two strings passed in constructor order.
 */
package app.interaction

import kotlinx.coroutines.CoroutineScope

class IntTwoStringQueryLambda(
    val repository: EventDispatcher,
    val index: Int,
    val first: String,
    val second: String
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int =
        repository.onInteractionEventDispatchListener.countByIndexAndPair(
            index,
            repository.sessionId,
            repository.sessionScope,
            repository.questionId,
            first,
            second
        )
}
