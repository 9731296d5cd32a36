/*
 * Supplies the SessionInfo of an InteractionCondition as a zero-argument function.
 */
package conditions

import app.cache.SessionInfo
import org.koin.core.component.KoinScopeComponent

/**
 * Uses the owner's own Koin scope when it has one, otherwise the root scope. It resolves again on
 * every call.
 */
internal class SessionInfoProvider(private val owner: InteractionCondition) : () -> SessionInfo {
    override fun invoke(): SessionInfo {
        return if (owner is KoinScopeComponent) {
            // Koin's get throws when the chosen scope defines no SessionInfo, and the exception
            // reaches the caller.
            owner.scope.get<SessionInfo>()
        } else {
            owner.getKoin().scopeRegistry.rootScope.get<SessionInfo>()
        }
    }
}
