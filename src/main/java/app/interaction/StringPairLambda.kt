/*
 * Suspend function object that queries the listener by a name and value pair, with no session
 * context, returning the untyped result.
 */
package app.interaction

import kotlinx.coroutines.CoroutineScope

class StringPairLambda(val repository: EventDispatcher, val name: String, val value: String) :
    suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        repository.onInteractionEventDispatchListener.queryByPair(
            name,
            value
        )
}
