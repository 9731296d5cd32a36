/*
 * Koin component whose sessionInfo property is resolved lazily, in Koin's default lazy mode,
 * through a ScopeInstanceProvider bound to this locator.
 */
package app.device;

import com.synotor.common.di.WMKoinComponent;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.koin.core.Koin;
import org.koin.mp.KoinPlatformTools;

public final class ServiceLocator implements WMKoinComponent {
    public final Lazy sessionInfo = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), new ScopeInstanceProvider(this));

    @Override
    public Koin getKoin() {
        return WMKoinComponent.super.getKoin();
    }
}
