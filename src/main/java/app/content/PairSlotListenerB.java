/*
 * Second of the paired image callbacks: it stores its image in slot 1 of the shared array and
 * increments the shared counter.
 */
package app.content;

import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function0;

import app.image.BackgroundRenderer;
import app.image.LoadedImage;

public final class PairSlotListenerB implements BackgroundRenderer {
    public final AtomicInteger arrivals;
    public final LoadedImage[] results;
    public final Function0 onAllReady;

    public PairSlotListenerB(LoadedImage[] results, AtomicInteger arrivals, Function0 onAllReady) {
        super();
        this.results = results;
        this.arrivals = arrivals;
        this.onAllReady = onAllReady;
    }

    @Override
    public final void onImageLoaded(@Nullable LoadedImage drawable) {
        // The slot is written before the increment, so when the count hits 2 and onAllReady runs,
        // both slots already hold their results.
        this.results[1] = drawable;
        if (this.arrivals.incrementAndGet() == 2) {
            this.onAllReady.invoke();
        }
    }
}
