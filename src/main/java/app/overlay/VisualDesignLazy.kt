/*
 * Resolves the EventDispatcher for a survey view through Koin, from the view's own scope when it
 * is a scope component, otherwise from the registry's root scope.
 */
package app.overlay

import app.interaction.EventDispatcher
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinScopeComponent

@OptIn(KoinInternalApi::class)
internal class VisualDesignLazy(private val component: SurveyView) : () -> EventDispatcher {
    override fun invoke(): EventDispatcher {
        return if (component is KoinScopeComponent) {
            component.scope.get(EventDispatcher::class, null, null)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(EventDispatcher::class, null, null)
        }
    }
}
