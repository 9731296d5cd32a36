/*
 * Supplies the EventDispatcher of an InteractionCondition as a zero-argument function.
 */
package conditions

import app.interaction.EventDispatcher
import org.koin.core.component.KoinScopeComponent

/**
 * Uses the owner's own Koin scope when it has one, otherwise the root scope. It resolves again on
 * every call.
 */
internal class EventDispatcherProvider(private val owner: InteractionCondition) : () -> EventDispatcher {
    override fun invoke(): EventDispatcher {
        return if (owner is KoinScopeComponent) {
            // Koin's get throws when the chosen scope defines no EventDispatcher, and the
            // exception reaches whoever invoked this.
            owner.scope.get<EventDispatcher>()
        } else {
            owner.getKoin().scopeRegistry.rootScope.get<EventDispatcher>()
        }
    }
}
