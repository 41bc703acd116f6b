package coroutinecore

import kotlin.coroutines.cancellation.CancellationException

/** The state of a coroutine that completed with [cause]. */
open class CompletedExceptionally(val cause: Throwable)

/** Stack traces of rethrown exceptions are left as they are. */
const val RECOVER_STACK_TRACES: Boolean = false

/** Returned by a completion that cannot finish yet. */
val RETRY: Any = Any()

/** Thrown when [coroutine] runs past its time limit. */
class TimeoutCancellationException(message: String, val coroutine: Any?) : CancellationException(message)

/** States are kept unboxed, so the state is the value. */
fun Any?.unboxState(): Any? = this
