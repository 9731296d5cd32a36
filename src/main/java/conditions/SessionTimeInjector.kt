/*
 * Supplies the EventDispatcher that a SessionTimeCondition reads. Its return type is Any? so that
 * it fits a plain Function0, and each call resolves the dispatcher again.
 */
package conditions

import app.interaction.EventDispatcher
import org.koin.core.component.KoinScopeComponent

class SessionTimeInjector(
    @JvmField val component: SessionTimeCondition
) : Function0<Any?> {
    // Resolves the EventDispatcher from the component's own scope if it has one, else from the root scope
    override fun invoke(): Any? {
        // Koin's get throws if no EventDispatcher is defined in the chosen scope, and nothing here
        // catches it.
        return if (component is KoinScopeComponent) {
            // The explicit class with a null qualifier and null parameters matches what the
            // reified get uses by default.
            component.scope.get<EventDispatcher>(EventDispatcher::class, null, null)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<EventDispatcher>(EventDispatcher::class, null, null)
        }
    }
}
