/*
 * Runs a coroutine body at once on the calling thread instead of dispatching it. startUndispatched
 * installs the completion's context as the thread context for the body's first run only, restores
 * it in a finally block, and then resumes the probe-wrapped completion with the value or failure.
 * runUndispatched runs the body with the scope as its continuation and turns the outcome into the
 * scope's completion state, returning the suspension marker or the unboxed value, or throwing the
 * failure cause.
 */
package app.coroutine;

import base.ResultFactory;
import base.ResultValue;

import continuations.Continuation;
import continuations.CoroutineContext;

import probes.Probes;

import functions.Function2;

import intrinsics.CoroutineIntrinsics;

import jobs.CompletedExceptionally;
import jobs.JobStates;

import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

import checks.TypeChecks;

public abstract class UndispatchedStarter {

    public static final void startUndispatched(Function2 block, Object receiver, Continuation completion) {
        Continuation wrapped = Probes.probeCreated(completion);
        Object result;
        try {
            CoroutineContext context = completion.getContext();
            Object oldValue = ThreadContextKt.updateThreadContext(context, null);
            try {
                result = ((Function2) TypeChecks.checkFunctionArity(block, 2)).invoke(receiver, wrapped);
            } finally {
                ThreadContextKt.restoreThreadContext(context, oldValue);
            }
        } catch (Throwable e) {
            ResultValue.Companion companion = ResultValue.Companion;
            wrapped.resumeWith(ResultValue.of(ResultFactory.failure(e)));
            return;
        }
        // A body that returned the suspension marker resumes the completion itself when it
        // finishes, so it is not resumed here.
        if (result != CoroutineIntrinsics.suspendedMarker()) {
            wrapped.resumeWith(ResultValue.of(result));
        }
    }

    public static final Object runUndispatched(ScopeCoroutine scope, Object receiver, Function2 block) {
         try {
            Object result;
            try {
                result = ((Function2) TypeChecks.checkFunctionArity(block, 2)).invoke(receiver, scope);
            } catch (Throwable e) {
                // A throwing body becomes an exceptional state, so it goes through
                // makeCompletingOnce like a normal result and its cause is thrown from the
                // CompletedExceptionally branch below.
                result = new CompletedExceptionally(e, false, 2, null);
            }
            Object ret;
            if (result == CoroutineIntrinsics.suspendedMarker()) {
                ret = CoroutineIntrinsics.suspendedMarker();
            } else {
                Object r = scope.makeCompletingOnce$kotlinx_coroutines_core(result);
                // A scope that is still waiting on its children is reported to the caller as a
                // suspension.
                if (r == JobStates.WAITING_CHILDREN) {
                    ret = CoroutineIntrinsics.suspendedMarker();
                } else if (r instanceof CompletedExceptionally) {
                    throw ((CompletedExceptionally) r).cause;
                } else {
                    ret = JobStates.unboxState(r);
                }
            }
            return ret;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
