/*
 * Supplies the `ElementTracker` for an `ElementStateCondition`, taken from the owner's own Koin
 * scope when present, otherwise from the root scope.
 */
package conditions

import app.element2.ElementTracker
import org.koin.core.component.KoinScopeComponent

class ScopeLazy2(val owner: ElementStateCondition) : Function0<ElementTracker> {
    override operator fun invoke() = (owner as? KoinScopeComponent)?.scope?.get<ElementTracker>()
        ?: owner.getKoin().scopeRegistry.rootScope.get<ElementTracker>()
}
