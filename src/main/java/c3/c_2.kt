/*
 * Turns a suspending lambda with a receiver into a continuation that starts it on first resume,
 * and unwraps a continuation to its intercepted form. Compiled lambdas create their own state
 * machine. Any other function type gets a two-state wrapper: the first resume invokes the lambda
 * and the second hands its result back. Calling b on what a returns gives the continuation to
 * resume.
 */
@file:JvmName("c_2")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package c3

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

// Creates a coroutine for this suspending function without intercepting it
public fun <R, T> (suspend R.() -> T).a(receiver: R, completion: Continuation<T>): Continuation<Unit> {
    // Every branch builds on the probed completion, so debug probes still see the final result.
    val probeCompletion = probeCoroutineCreated(completion)
    // Compiled suspend lambdas extend BaseContinuationImpl and can create a fresh instance bound
    // to the receiver.
    return if (this is BaseContinuationImpl) {
        create(receiver, probeCompletion)
    } else {
        val context = probeCompletion.context
        // An empty context needs no interceptor slot, so the restricted base class suffices;
        // otherwise ContinuationImpl keeps the context for interception.
        if (context === EmptyCoroutineContext) {
            object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        0 -> {
                            label = 1
                            // A failed start result is rethrown here, so the lambda never runs.
                            result.getOrThrow()
                            (this@a as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                        }
                        1 -> {
                            label = 2
                            // Resumed after the lambda suspended: returns its value or rethrows
                            // its error for the base class to forward.
                            result.getOrThrow()
                        }
                        else -> error("This coroutine had already completed")
                    }
            }
        } else {
            object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            (this@a as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                        }
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> error("This coroutine had already completed")
                    }
            }
        }
    }
}

// Returns the intercepted continuation when this is a ContinuationImpl, else this
public fun <T> Continuation<T>.b(): Continuation<T> =
    ((this as? ContinuationImpl)?.intercepted() ?: this) as Continuation<T>
