/*
 * Registers four app-wide singletons with Koin, each built by one of the create functions below;
 * appModule returns the module, and Koin calls each lambda once, on first request, passing its own
 * scope and any injection parameters.
 */
package app.di

import app.cache.SessionInfo
import app.element.ViewTracker
import app.element2.ElementTracker
import app.interaction.EventDispatcher
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module

object AppModules {

    fun createSessionInfo(scope: Scope, parametersHolder: ParametersHolder): SessionInfo {
        return SessionInfo()
    }

    fun createViewTracker(scope: Scope, parametersHolder: ParametersHolder): ViewTracker {
        return ViewTracker()
    }

    /**
     * Needs the Android context that Koin start-up supplied through androidContext;
     * createElementTracker has the same need.
     */
    fun createEventDispatcher(scope: Scope, parametersHolder: ParametersHolder): EventDispatcher {
        return EventDispatcher(scope.androidContext())
    }

    fun createElementTracker(scope: Scope, parametersHolder: ParametersHolder): ElementTracker {
        return ElementTracker(scope.androidContext())
    }

    fun appModule(): Module {
        return module {
            single { createSessionInfo(this, it) }
            single { createViewTracker(this, it) }
            single { createEventDispatcher(this, it) }
            single { createElementTracker(this, it) }
        }
    }

}
