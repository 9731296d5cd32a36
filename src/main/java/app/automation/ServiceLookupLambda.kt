/*
 * Wraps the tracker lookup as a no-argument function for ActionExecutor. Every invocation repeats
 * the scope check and the lookup.
 */
package app.automation

import app.element2.ElementTracker
import org.koin.core.component.KoinScopeComponent

/**
 * Resolves the [ElementTracker] from the component's own scope, or from the root scope otherwise.
 */
class ServiceLookupLambda(val component: ActionExecutor) : () -> Any? {
    override fun invoke(): Any? {
        val it = component
        if (it is KoinScopeComponent) {
            return it.scope.get<ElementTracker>()
        }
        return it.getKoin().scopeRegistry.rootScope.get<ElementTracker>()
    }
}
