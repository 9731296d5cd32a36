/*
 * Two-argument callback that hands a String and a Boolean, packed into a Kotlin Pair, to a
 * suspended coroutine through the cancellable continuation it was built with.
 */
package app.cache.coroutine;

import androidx.annotation.NonNull;

import kotlin.Result;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CancellableContinuationImpl;

/**
 * Resumes the continuation with the (String, Boolean) pair while it is still active.
 */
public final class ResumeWithPairA implements Function2 {
    public ResumeWithPairA(CancellableContinuationImpl p1) {
        continuation = p1;
    }

    @NonNull
    @Override
    public final Object invoke(Object campaignId, Object allowFallback) {
        String campaignId2 = (String) campaignId;
        Boolean allowFallback2 = (Boolean) allowFallback;
        // Resumes only while the continuation is active, so calls made after it was cancelled or
        // already resumed just return Unit without touching it.
        if (continuation.isActive()) {
            CancellableContinuationImpl continuation = this.continuation;
            kotlin.Pair pair = TuplesKt.to(campaignId2, allowFallback2);

            Result.Companion companion = Result.Companion;
            continuation.resumeWith(Result.constructor_impl(pair));
        }
        return Unit.INSTANCE;
    }

    public final CancellableContinuationImpl continuation;
}
