/*
 * Starts a coroutine body by wrapping it in an intercepted continuation and resuming it with the
 * unit value through the cancellable dispatch path. If creating, intercepting or dispatching
 * throws, failCoroutine gives that throwable to the completion as a failed result and then
 * rethrows it, so both the completion and the caller see the error. startCoroutineWithDefaults
 * only decides whether the cancellation handler is passed on.
 */
package app.coroutine;

import base.ResultFactory;
import base.ResultValue;
import base.UnitValue;

import continuations.Continuation;

import functions.Function1;
import functions.Function2;

import intrinsics.CoroutineIntrinsics;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineStarter {

    private static final void failCoroutine(Continuation completion, Throwable exception) {
        try {
            ResultValue.Companion companion = ResultValue.Companion;
            completion.resumeWith(ResultValue.of(ResultFactory.failure(exception)));
            // Throwing inside the try lets the catch rethrow the same throwable unchecked; if
            // resumeWith itself throws, that throwable propagates instead.
            throw exception;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static final void startCancellable(Continuation block, Continuation completion) {
        try {
            Continuation intercepted = CoroutineIntrinsics.intercepted(block);
            ResultValue.Companion companion = ResultValue.Companion;
            DispatchedContinuationKt.resumeCancellableWith$default(intercepted, ResultValue.of(UnitValue.INSTANCE), null, 2, null);
        } catch (Throwable e) {
            failCoroutine(completion, e);
        }
    }

    public static final void startCoroutine(Function2 block, Object receiver, Continuation completion, Function1 onCancellation) {
        try {
            Continuation probe = CoroutineIntrinsics.intercepted(CoroutineIntrinsics.createUnintercepted(block, receiver, completion));
            ResultValue.Companion companion = ResultValue.Companion;
            DispatchedContinuationKt.resumeCancellableWith(probe, ResultValue.of(UnitValue.INSTANCE), onCancellation);
        } catch (Throwable e) {
            failCoroutine(completion, e);
        }
    }

    // Bit 4 of the mask marks onCancellation as left out by the caller.
    public static void startCoroutineWithDefaults(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
        // Example: mask 4 gives 4 & 4 = 4, so null is passed; mask 0 forwards onCancellation as
        // given.
        startCoroutine(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
