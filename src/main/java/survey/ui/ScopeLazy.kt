package survey.ui

import app.interaction.EventDispatcher
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinScopeComponent

/**
 * Resolves the EventDispatcher from the owner's scope, or from the root scope for a plain KoinComponent.
 */
@OptIn(KoinInternalApi::class)
class ScopeLazy(private val owner: org.koin.core.component.KoinComponent) : () -> EventDispatcher {

    /**
     * Scoped owners resolve from their own scope, others from the root scope.
     */
    override fun invoke(): EventDispatcher {
        return if (owner is KoinScopeComponent) {
            owner.scope.get<EventDispatcher>()
        } else {
            owner.getKoin().scopeRegistry.rootScope.get<EventDispatcher>()
        }
    }
}
