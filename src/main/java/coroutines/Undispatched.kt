@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutines

import coroutinecore.CompletedExceptionally
import coroutinecore.RECOVER_STACK_TRACES
import coroutinecore.RETRY
import coroutinecore.TimeoutCancellationException
import coroutinecore.unboxState
import coroutineinternal.ScopeCoroutine
import coroutineinternal.recoverFromStackFrame
import coroutineinternal.restoreThreadContext
import coroutineinternal.updateThreadContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Runs the coroutine in the current thread, with the thread context of [completion] installed,
 * up to its first suspension point.
 */
internal fun <R, T> (suspend (R) -> T).startCoroutineUndispatched(
    receiver: R,
    completion: Continuation<T>
) {
    // All later resumes go through the continuation this returns, not the raw completion.
    val coroutine = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // Restored in finally so the completion's thread context never stays installed on the
        // caller's thread, even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, coroutine)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A synchronous throw fails the coroutine instead of reaching the caller; returning avoids
        // a second resume.
        coroutine.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes the coroutine itself later; resuming here too would resume it
    // twice.
    if (result !== COROUTINE_SUSPENDED)
        coroutine.resumeWith(Result.success(result as T))
}

/**
 * Runs [block] in the current thread and returns the completed state of this coroutine,
 * or [COROUTINE_SUSPENDED] if it did not complete yet.
 */
internal fun <T, R> ScopeCoroutine<T>.undispatchedResult(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // Wrapped so a thrown exception goes through makeCompletingOnce like any other result.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    // RETRY means completion cannot finish yet; the caller suspends and the result arrives through
    // uCont later.
    if (state === RETRY) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
        val cause = state.cause
        val continuation = uCont
        throw if (RECOVER_STACK_TRACES && continuation is CoroutineStackFrame) recoverFromStackFrame(cause, continuation) else cause
    }
    return state.unboxState()
}

/**
 * Like [undispatchedResult], but when this coroutine was cancelled by its own timeout,
 * the result of [block] is returned (or its failure thrown) instead of the timeout.
 */
internal fun <T, R> ScopeCoroutine<T>.undispatchedResultRecovering(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    if (state === RETRY) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
        val cause = state.cause
        // Only a timeout raised for this coroutine is replaced; any other cause, including another
        // coroutine's timeout, is rethrown.
        if (!(cause is TimeoutCancellationException && cause.coroutine === this)) {
            val continuation = uCont
            throw if (RECOVER_STACK_TRACES && continuation is CoroutineStackFrame) recoverFromStackFrame(cause, continuation) else cause
        }
        // The block's own outcome replaces the timeout: its failure is thrown, otherwise its value
        // is returned.
        if (result is CompletedExceptionally) {
            val resultCause = result.cause
            val continuation = uCont
            throw if (RECOVER_STACK_TRACES && continuation is CoroutineStackFrame) recoverFromStackFrame(resultCause, continuation) else resultCause
        }
        return result
    }
    return state.unboxState()
}
