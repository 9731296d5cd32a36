/*
 * Supplies the `ViewTracker` for an `ElementStateCondition`, taken from the owner's own Koin scope
 * when present, otherwise from the root scope.
 */
package conditions

import app.element.ViewTracker
import org.koin.core.component.KoinScopeComponent

class ScopeLazy(val owner: ElementStateCondition) : Function0<ViewTracker> {
    override operator fun invoke() = (owner as? KoinScopeComponent)?.scope?.get<ViewTracker>()
        ?: owner.getKoin().scopeRegistry.rootScope.get<ViewTracker>()
}
