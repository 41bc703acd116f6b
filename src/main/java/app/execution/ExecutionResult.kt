package app.execution

/** What running a task gave. */
interface ExecutionResult
