/*
 * Wraps the dispatcher lookup as a no-argument function. Each call repeats the scope check and
 * lookup, so nothing is cached here.
 */
package app.automation

import app.interaction.EventDispatcher
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/**
 * Resolves the [EventDispatcher] from the component's own scope, or from the root scope otherwise.
 */
class ComponentLookupLambda(
    val component: TimedStoreAction
) : () -> Any? {
    override fun invoke(): Any? {
        val it: KoinComponent = component
        // A component with its own scope is looked up there first, so scoped bindings override
        // root ones.
        if (it is KoinScopeComponent) {
            return it.scope.get<EventDispatcher>()
        }
        return it.getKoin().scopeRegistry.rootScope.get<EventDispatcher>()
    }
}
