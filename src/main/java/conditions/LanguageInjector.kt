/*
 * Supplies the SessionInfo for a LanguageCondition as a zero-argument function, resolving it anew
 * on every invoke.
 */
package conditions

import app.cache.SessionInfo
import org.koin.core.component.KoinScopeComponent

class LanguageInjector(private val owner: LanguageCondition) : () -> SessionInfo {
    override fun invoke(): SessionInfo {
        // Scoped owners resolve from their own scope. Others fall back to the Koin root scope.
        return if (owner is KoinScopeComponent) {
            // Koin throws here if this scope has no SessionInfo definition.
            owner.scope.get<SessionInfo>()
        } else {
            owner.getKoin().scopeRegistry.rootScope.get<SessionInfo>()
        }
    }
}
