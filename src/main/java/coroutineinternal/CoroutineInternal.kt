@file:Suppress("UNCHECKED_CAST")

package coroutineinternal

import coroutinecore.CompletedExceptionally
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.internal.resumeCancellableWith as dispatchCancellable

/**
 * A coroutine that completes once and hands its result to [uCont].
 */
open class ScopeCoroutine<T>(@JvmField val uCont: Continuation<T>) : Continuation<T> {
    private var completed = false

    override val context: CoroutineContext
        get() = uCont.context

    /** Makes [proposedUpdate] the final state and returns it; a second completion throws. */
    @Synchronized
    fun makeCompletingOnce(proposedUpdate: Any?): Any? {
        check(!completed) { "Coroutine is already complete, but is being completed with $proposedUpdate" }
        completed = true
        return proposedUpdate
    }

    override fun resumeWith(result: Result<T>) {
        val state = makeCompletingOnce(result.exceptionOrNull()?.let { CompletedExceptionally(it) } ?: result.getOrNull())
        uCont.resumeWith(if (state is CompletedExceptionally) Result.failure(state.cause) else Result.success(state as T))
    }
}

/** Installs the thread context elements of [context]; returns their old states for [restoreThreadContext]. */
fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? =
    context.fold(listOf<Pair<ThreadContextElement<Any?>, Any?>>()) { states, element ->
        if (element is ThreadContextElement<*>) states + ((element as ThreadContextElement<Any?>) to element.updateThreadContext(context)) else states
    }

fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    (oldState as List<Pair<ThreadContextElement<Any?>, Any?>>).asReversed().forEach { (element, state) -> element.restoreThreadContext(context, state) }
}

/** Stack traces are not recovered (see RECOVER_STACK_TRACES). */
fun <E : Throwable> recoverFromStackFrame(exception: E, continuation: CoroutineStackFrame): E = exception

/** Resumes through the dispatcher unless the job was cancelled, as kotlinx.coroutines does. */
@OptIn(InternalCoroutinesApi::class)
fun <T> Continuation<T>.resumeCancellableWith(result: Result<T>, onCancellation: ((cause: Throwable) -> Unit)? = null) =
    dispatchCancellable(result, onCancellation)
