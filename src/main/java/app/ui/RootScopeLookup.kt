/*
 * Function object that resolves an EventDispatcher through Koin. It uses the component's own scope
 * when the component is a KoinScopeComponent, and the root scope otherwise, with no qualifier or
 * parameters.
 */
package app.ui

import app.interaction.EventDispatcher
import org.koin.core.component.KoinComponent
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinScopeComponent

@OptIn(KoinInternalApi::class)
class RootScopeLookup(private val component: KoinComponent) : () -> EventDispatcher {
    override fun invoke(): EventDispatcher {
        if (component is KoinScopeComponent) {
            return component.scope.get(EventDispatcher::class, null, null)
        }
        return component.getKoin().scopeRegistry.rootScope.get(EventDispatcher::class, null, null)
    }
}
