/*
 * Because KoinComponent resolves through getKoin(), an implementer's inject() and get() calls go
 * to WMDI.koin().
 */
package com.synotor.common.di

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/**
 * KoinComponent resolving from the SDK's own container instead of the global one.
 */
interface WMKoinComponent : KoinComponent {
    override fun getKoin(): Koin = WMDI.koin()
}
