/*
 * Suspend function object whose invocation ignores the scope and returns whatever loadEntries
 * yields.
 */
package app.interaction

import kotlinx.coroutines.CoroutineScope

class EmptyCallLambda(val repository: EventDispatcher) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = repository.onInteractionEventDispatchListener.loadEntries()
}
