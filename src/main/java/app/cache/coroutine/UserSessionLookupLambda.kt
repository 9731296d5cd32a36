/*
 * On each call, returns a SessionInfo. It is resolved from the controller's Koin scope when the
 * controller is a KoinScopeComponent, and from Koin's root scope otherwise.
 */
package app.cache.coroutine

import app.cache.SessionInfo
import org.koin.core.component.KoinScopeComponent

internal class UserSessionLookupLambda(
    private val component: FlowController
) : () -> SessionInfo {
    override fun invoke(): SessionInfo =
        if (component is KoinScopeComponent) component.scope.get<SessionInfo>()
        else component.getKoin().scopeRegistry.rootScope.get<SessionInfo>()
}
