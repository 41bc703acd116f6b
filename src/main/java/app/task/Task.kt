/*
 * Declares a named unit of work with a priority; execute receives the active task list and returns
 * an ExecutionResult, possibly throwing reflection exceptions.
 */
package app.task

import app.execution.ExecutionResult
import java.lang.reflect.InvocationTargetException

interface Task {
    val priority: Int
    val name: String

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun execute(activeTasksByPriority: List<Task>): ExecutionResult
}
