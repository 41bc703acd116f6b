/*
 * Checks the coroutine start helpers. An undispatched start runs the block before returning and
 * hands its value or exception to the completion. undispatchedResult returns the value or throws
 * directly. A cancellable start skips the block when the context's Job is already cancelled.
 */
package coroutines

import coroutineinternal.ScopeCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.cancellation.CancellationException

class CoroutineStartTest {
    /**
     * Holds the last value or failure passed to a completion; each check reads it right after the
     * call that set it.
     */
    private var result: Result<Int>? = null

    private fun completion(context: CoroutineContext = EmptyCoroutineContext) = Continuation<Int>(context) { result = it }

    @Test
    fun undispatchedRunsInPlaceAndAThrowFailsTheCompletion() {
        val add: suspend (Int) -> Int = { it + 1 }
        // The result is present as soon as the call returns, with no dispatcher involved.
        add.startCoroutineUndispatched(1, completion())
        assertEquals(2, result?.getOrNull())
        val fail: suspend (Int) -> Int = { error("x") }
        fail.startCoroutineUndispatched(1, completion())
        // The error reaches the completion as a failed Result instead of escaping the call.
        assertTrue(result?.exceptionOrNull() is IllegalStateException)
        assertEquals(6, ScopeCoroutine(completion()).undispatchedResult(2) { this * 3 })
        // Unlike a start with a completion, undispatchedResult lets the error escape to the
        // caller.
        assertThrows(IllegalStateException::class.java) { ScopeCoroutine(completion()).undispatchedResult(2) { error("x") } }
    }

    @Test
    fun cancellableStartSkipsTheBlockOfACancelledJob() {
        var ran = false
        val block: suspend (Int) -> Int = { ran = true; it }
        // Unconfined lets the block run in place, so the result is ready when the call returns.
        block.startCoroutineCancellable(3, completion(Dispatchers.Unconfined))
        assertEquals(3, result?.getOrNull())
        ran = false
        // ran is cleared first so the check below sees only this call, and the Job is cancelled
        // before the start.
        block.startCoroutineCancellable(4, completion(Job().apply { cancel() } + Dispatchers.Unconfined))
        assertFalse(ran)
        // The completion receives a CancellationException in place of the block's result.
        assertTrue(result?.exceptionOrNull() is CancellationException)
    }
}
