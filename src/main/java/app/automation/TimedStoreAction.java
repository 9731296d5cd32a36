/*
 * Stores a key/value pair from a SetDataAction, with an optional expiry time, in an
 * EventDispatcher fetched lazily from Koin. The store is resolved only when a valid entry is
 * written, and the step reports success whatever happens.
 */
package app.automation;

import com.synotor.common.di.WMKoinComponent;

import app.action2.SetDataAction;
import app.cache.DataEntry;
import app.flow.BaseUiElement;
import app.interaction.EventDispatcher;
import app.scheduler.TaskHandle;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.koin.core.Koin;
import org.koin.mp.KoinPlatformTools;

public final class TimedStoreAction implements StepAction, WMKoinComponent {
    @Override
    public Koin getKoin() {
        return WMKoinComponent.super.getKoin();
    }
    public final Lazy lazyStore = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), new ComponentLookupLambda(this));

    @Override
    public long getDelayMillis() {
        return 0L;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public void reset() {
    }

    @Override
    public void execute(BaseUiElement step, TaskHandle result) {
        if (step instanceof SetDataAction) {
            String valueKey = ((SetDataAction) step).key;
            String value = ((SetDataAction) step).value;
            // An empty or null key, or a null value, skips the write.
            if (valueKey != null && valueKey.length() > 0 && value != null) {
                long durationMs = 0;
                if (((SetDataAction) step).duration != null) {
                    // duration is in seconds. For example, 2.5 gives a durationMs of 2500.
                    durationMs = (long) (((SetDataAction) step).duration.doubleValue() * 1000.0d);
                }
                // -1 means no expiry. That happens for a missing, zero or negative duration, and
                // for one under a millisecond, because the cast to long truncates 0.0004 s to 0.
                long expiresAt = -1;
                if (durationMs > 0) {
                    expiresAt = System.currentTimeMillis() + durationMs;
                }
                DataEntry dataEntry = new DataEntry(expiresAt, value);
                ((EventDispatcher) this.lazyStore.getValue()).put(valueKey, dataEntry);
            }
        }
        // Reported even when nothing was stored, so a bad key or value never fails the step.
        result.reportResult(null);
    }
}
