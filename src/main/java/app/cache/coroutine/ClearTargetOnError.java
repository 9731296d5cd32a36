package app.cache.coroutine;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import session.PageLoader;

/**
 * Handler that clears the engine's pending continuation and resets its scheduler.
 */
public final class ClearTargetOnError implements Function1 {
    /** Holds the engine from which we should clear pendingContinuation. */
    public final PageLoader target;

    public ClearTargetOnError(PageLoader target) {
        super();
        this.target = target;
    }

    /**
     * The same cleanup runs for any error. The pending continuation is dropped first, then the
     * scheduler is reset.
     */
    @NonNull
    @Override
    public final Object invoke(Object error) {
        // Throws ClassCastException if the argument is not a Throwable.
        Throwable err = (Throwable) error;

        // 1) Clear out the pending continuation
        target.setPendingContinuation(null);

        // 2) Reset the scheduler
        target.getScheduler().reset();

        return Unit.INSTANCE;
    }
}
