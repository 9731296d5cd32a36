/*
 * Suspend function object forwarding three strings, in constructor order, to submitTriple; the
 * scope argument is unused and nothing is returned.
 */
package app.interaction

import kotlinx.coroutines.CoroutineScope

class TripleStringLambda(
    val repository: EventDispatcher,
    val first: String,
    val second: String,
    val third: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.onInteractionEventDispatchListener.submitTriple(
            first,
            second,
            third
        )
    }
}
