package di

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Koin module definitions.
 */
object KoinModules {

    /**
     * Creates the main Koin module.
     *
     * @return Module configuration for Koin container
     */
    @JvmStatic
    fun createModule(): Module = module {
        configureModule(this)
    }

    /**
     * Registers nothing, so createModule returns an empty module.
     */
    fun configureModule(module: Module) {
        // No definitions are registered
    }
}
