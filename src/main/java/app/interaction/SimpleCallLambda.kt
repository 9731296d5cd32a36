/*
 * Suspend function object whose invocation ignores the scope and returns whatever loadAll yields.
 */
package app.interaction

import kotlinx.coroutines.CoroutineScope

class SimpleCallLambda(val repository: EventDispatcher) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        repository.onInteractionEventDispatchListener.loadAll()
}
