/*
 * Callable that returns an EventDispatcher from Koin. A KoinScopeComponent supplies it from its
 * own scope, and any other component falls back to the root scope, with no qualifier or
 * parameters.
 */
package app.ui

import app.interaction.EventDispatcher
import org.koin.core.component.KoinComponent
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinScopeComponent

@OptIn(KoinInternalApi::class)
class ServiceLocatorLookup(private val component: KoinComponent) : () -> EventDispatcher {
    override fun invoke(): EventDispatcher {
        if (component is KoinScopeComponent) {
            return component.scope.get(EventDispatcher::class, null, null)
        }
        return component.getKoin().scopeRegistry.rootScope.get(EventDispatcher::class, null, null)
    }
}
