/*
 * Suspend function object that hands a key and value straight to submitPair, with no session
 * context, returning Unit.
 */
package app.interaction

import kotlinx.coroutines.CoroutineScope

class PairSubmitLambda(val repository: EventDispatcher, val key: String, val value: String) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.onInteractionEventDispatchListener.submitPair(key, value)
    }
}
