/*
 * On each call, returns an EventDispatcher. It comes from the controller's own Koin scope when the
 * controller is a KoinScopeComponent, and from Koin's root scope otherwise.
 */
package app.cache.coroutine

import app.interaction.EventDispatcher
import org.koin.core.component.KoinScopeComponent

internal class ServiceLookupLambda(
    private val component: FlowController
) : () -> EventDispatcher {
    override fun invoke(): EventDispatcher =
        if (component is KoinScopeComponent) component.scope.get<EventDispatcher>()
        else component.getKoin().scopeRegistry.rootScope.get<EventDispatcher>()
}
