/*
 * Resolves a ViewTracker through Koin, using the mapper's own scope when it is a
 * KoinScopeComponent and the root scope otherwise.
 */
package app.inspector

import app.element.ViewTracker
import org.koin.core.component.KoinScopeComponent

internal class ScopeServiceLookup(private val mapper: ViewsMapper) :
    () -> ViewTracker {

    override fun invoke(): ViewTracker =
        when (val target = mapper) {
            is KoinScopeComponent -> target.scope.get()
            else -> target.getKoin().scopeRegistry.rootScope.get()
        }
}
