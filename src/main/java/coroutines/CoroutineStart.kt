package coroutines

import coroutineinternal.resumeCancellableWith
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/**
 * Fails [continuation] with [exception] and rethrows it.
 */
private fun resumeWithException(continuation: Continuation<*>, exception: Throwable) {
    continuation.resumeWith(Result.failure(exception))
    // The completion is failed first, then the caller sees the same exception thrown.
    throw exception
}

/**
 * Resumes this continuation through its interceptor.
 * A failure while doing so is passed to [completion] and rethrown.
 */
internal fun Continuation<Unit>.startCoroutine(completion: Continuation<*>) {
    try {
        // Only failures thrown synchronously while dispatching are caught; after dispatch the body
        // may run on another thread and reports through its own completion.
        this.intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithException(completion, e)
    }
}

/**
 * Creates the coroutine for [receiver] and resumes it through its interceptor.
 * A failure while doing so is passed to [completion] and rethrown.
 */
internal fun <R, T> (suspend (R) -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        // A null onCancellation leaves cancellation handling to resumeCancellableWith.
        this.createCoroutineUnintercepted(receiver, completion).intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        resumeWithException(completion, e)
    }
}
