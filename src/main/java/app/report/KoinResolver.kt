package app.report

import app.cache.SessionInfo
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/**
 * Resolves the [SessionInfo] from the Koin container.
 */
internal inline fun EventPayloadBuilder.resolve(): () -> SessionInfo = {
    when (this) {
        is KoinScopeComponent -> scope.get<SessionInfo>()
        else -> getKoin().scopeRegistry.rootScope.get<SessionInfo>()
    }
}
