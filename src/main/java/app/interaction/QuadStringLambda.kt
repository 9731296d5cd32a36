/*
 * Suspend function object forwarding four strings, in constructor order, to submitQuad; the scope
 * argument is ignored and nothing is returned.
 */
package app.interaction

import kotlinx.coroutines.CoroutineScope

class QuadStringLambda(
    val repository: EventDispatcher,
    val first: String,
    val second: String,
    val third: String,
    val fourth: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.onInteractionEventDispatchListener.submitQuad(first, second, third, fourth)
    }
}
