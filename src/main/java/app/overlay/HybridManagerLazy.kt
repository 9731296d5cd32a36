/*
 * Resolves the ElementTracker for a spotlight overlay through Koin, from the component's own scope
 * if it has one, else from the global container.
 */
package app.overlay

import app.element2.ElementTracker
import org.koin.core.component.KoinScopeComponent

class HybridManagerLazy(private val component: SpotlightOverlayView) : () -> ElementTracker {
    override fun invoke(): ElementTracker {
        return if (component is KoinScopeComponent) {
            component.scope.get(ElementTracker::class, null, null)
        } else {
            component.getKoin().get(ElementTracker::class, null, null)
        }
    }
}
