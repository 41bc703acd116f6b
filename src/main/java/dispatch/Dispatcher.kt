package dispatch

import java.util.concurrent.Executors

/**
 * The one serial worker: tasks run one at a time, in the order they were given, on a single
 * background thread. The other names are the spellings that callers use for the same call.
 */
object Dispatcher {
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "sdk-dispatcher").apply { isDaemon = true }
    }

    val instance: Dispatcher get() = this

    fun execute(task: () -> Unit) {
        executor.execute(task)
    }

    fun post(task: () -> Unit) = execute(task)
    fun dispatch(task: () -> Unit) = execute(task)
    fun enqueue(task: () -> Unit) = execute(task)
    fun schedule(task: () -> Unit) = execute(task)
}
