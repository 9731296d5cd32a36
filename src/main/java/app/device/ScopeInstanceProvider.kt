/*
 * Resolves SessionInfo through Koin on each call: from the component's own scope when it has one,
 * otherwise from the root scope.
 */
package app.device

import app.cache.SessionInfo
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

class ScopeInstanceProvider(val component: KoinComponent): () -> Any? {
    override fun invoke() = when (val component = component) {
        is KoinScopeComponent -> component.scope.get<SessionInfo>()
        else -> component.getKoin().scopeRegistry.rootScope.get<SessionInfo>()
    }
}
