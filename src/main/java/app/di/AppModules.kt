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

    fun createPlainService(scope: Scope, parametersHolder: ParametersHolder): SessionInfo {
        return SessionInfo()
    }

    fun createEmptyService(scope: Scope, parametersHolder: ParametersHolder): ViewTracker {
        return ViewTracker()
    }

    /**
     * androidContext() throws unless a context was registered when Koin started.
     */
    fun createContextService(scope: Scope, parametersHolder: ParametersHolder): EventDispatcher {
        return EventDispatcher(scope.androidContext())
    }

    fun createContextHelper(scope: Scope, parametersHolder: ParametersHolder): ElementTracker {
        return ElementTracker(scope.androidContext())
    }

    fun appModule(): Module {
        // Each single is created once, on first request, and then shared. The parameters are
        // passed through but never read.
        return module {
            single { createPlainService(this, it) }
            single { createEmptyService(this, it) }
            single { createContextService(this, it) }
            single { createContextHelper(this, it) }
        }
    }

}
