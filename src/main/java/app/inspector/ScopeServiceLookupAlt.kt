/*
 * Does the same lookup for ElementTracker, using the mapper's own Koin scope if it has one, else
 * the root scope.
 */
package app.inspector

import app.element2.ElementTracker
import org.koin.core.component.KoinScopeComponent

internal class ScopeServiceLookupAlt(private val mapper: ViewsMapper) :
    () -> ElementTracker {

    override fun invoke(): ElementTracker =
        when (val target = mapper) {
            is KoinScopeComponent -> target.scope.get()
            else -> target.getKoin().scopeRegistry.rootScope.get()
        }
}
