/*
 * Holds one dependency container for the SDK, built on the first ensureStarted call and torn down
 * by unload. Both methods check the volatile loaded flag, then check it again inside
 * synchronized(this), so concurrent callers build or close the container only once. koin throws
 * until ensureStarted has run, while getOrNull lets callers probe without failing.
 */
package com.synotor.common.di

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.dsl.koinApplication

internal object WMDI {
    @Volatile
    private var loaded = false
    @Volatile
    private var koinApp: KoinApplication? = null
    private var loadedModules: List<Module> = emptyList()

    fun koin(): Koin = koinApp?.koin ?: error("SynoTor DI is not started. Call SynoTorSDK.start before resolving dependencies.")

    /** Returns the Koin container or null if not started. */
    fun getOrNull(): Koin? = koinApp?.koin

    val isStarted: Boolean get() = loaded

    fun unload() {
        if (!loaded) return
        synchronized(this) {
            if (!loaded) return
            val app = koinApp
            if (app != null && loadedModules.isNotEmpty()) {
                app.koin.unloadModules(loadedModules)
            }
            app?.close()
            koinApp = null
            loadedModules = emptyList()
            loaded = false
        }
    }

    fun ensureStarted(
        context: Context,
        modules: List<Module>,
        onComplete: () -> Unit,
    ) {
        // Once the container is started, later calls ignore the given context and modules, but
        // onComplete still runs on every call.
        if (loaded) {
            onComplete()
            return
        }
        synchronized(this) {
            if (loaded) {
                onComplete()
                return
            }
            val appContext = context.applicationContext
            loadedModules = modules
            koinApp = koinApplication {
                androidContext(appContext)
                modules(modules)
            }
            // loaded is written after koinApp, so a thread that reads loaded as true also sees the
            // assigned container.
            loaded = true
            onComplete()
        }
    }

}
